/*
 * Bridges local broadcasts to a ReceptordeNotificacoes callback: one inner BroadcastReceiver
 * forwards every matching intent to the receptor. Callers register it with an IntentFilter and
 * later unregister it; broadcasts stay inside the app because LocalBroadcastManager is used.
 */
package br.com.quarador.comum.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import br.com.quarador.comum.singletons.AppModel;

public class NotificacoesDelegate {

    private ReceptordeNotificacoes receptordeNotificacoes;
    /**
     * Guards unregistering, so calling desregistrarNotificacoes before any registration does not
     * hand LocalBroadcastManager a receiver it never saw.
     */
    private boolean receiverRegistrado = false;

    private BroadcastReceiver broadcastReceiver;

    public NotificacoesDelegate(ReceptordeNotificacoes receptordeNotificacoes) {
        this.receptordeNotificacoes = receptordeNotificacoes;
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificacoesDelegate.this.receptordeNotificacoes.notificacaoRecebida(context, intent);
            }
        };
    }

    public void registrarFiltrodeNotificacoes(IntentFilter filtroNotificacao) {
        // Uses the application context so the registration is not tied to the lifetime of one
        // Activity.
        LocalBroadcastManager.getInstance(AppModel.getInstance().getApplicationContext()).registerReceiver(broadcastReceiver, filtroNotificacao);
        receiverRegistrado = true;
    }

    public void desregistrarNotificacoes() {
        if (receiverRegistrado) {
            LocalBroadcastManager.getInstance(AppModel.getInstance().getApplicationContext()).unregisterReceiver(broadcastReceiver);
        }
    }
}
