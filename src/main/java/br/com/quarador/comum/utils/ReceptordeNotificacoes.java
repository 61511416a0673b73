/*
 * Callback receiving the context and intent of each forwarded local broadcast.
 */
package br.com.quarador.comum.utils;

import android.content.Context;
import android.content.Intent;

public interface ReceptordeNotificacoes {

    void notificacaoRecebida(Context context, Intent intent);
}
