package kd.imsc.imic.common;

/**
 * String checks of the module; commons-lang3 carries them.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
