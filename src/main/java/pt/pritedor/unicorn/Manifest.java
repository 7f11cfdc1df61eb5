/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package pt.pritedor.unicorn;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "pt.pritedor.unicornmm.permission.C2D_MESSAGE";
    }
}
