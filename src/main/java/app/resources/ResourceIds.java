/*
 * Exposes one integer identifier as a shared constant.
 */
package app.resources;

public abstract class ResourceIds {
    /**
     * Compile-time constant gets inlined into callers, so recompile them after changing.
     */
    public static final int resourceId = 0x7f090109;

}
