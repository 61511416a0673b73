/*
 * Concrete activity for the beneficiary app that takes all of its behavior from
 * AtividadePrincipal.
 */
package br.com.quarador.beneficiarios;

import br.com.quarador.comum.activities.AtividadePrincipal;

public class BeneficiariosActivity extends AtividadePrincipal {
}
