/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package br.com.quarador.beneficiarios;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "br.com.quarador.beneficiarios.permission.C2D_MESSAGE";
	}
}
