/*
 * Holds one permission name string as a compile-time constant.
 */
package mitetec.SonosTube;

public final class Manifest
{
    public final static class permission
    {
        /**
         * Both literals join into one constant that compilers inline into callers.
         */
        public final static String C2D_MESSAGE = "froniterapp.sonostube.permission" +
                ".C2D_MESSAGE";
    }
}
