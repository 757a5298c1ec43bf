// Stand-in for the host platform's API.
package kd.bos.dataentity.entity;

/** Rows of a multi-reference field: id, seq, fbasedataid_id (the referenced key), fbasedataid (the object). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
