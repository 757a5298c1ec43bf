// Stand-in for the host platform's API.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
