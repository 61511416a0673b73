/*
 * Main Cordova activity that loads the start page from AppModel, locks phones to portrait, and
 * triggers jQuery events on the page when the soft keyboard opens or closes. Ten seconds after
 * creation it starts a chain of checks. First it fetches file versions if a check is due, then it
 * downloads the parameters file if a newer one exists and the internet is active, and last it asks
 * whether to update the app. The two registered notification actions resume that chain in
 * notificacaoRecebida. A step with nothing to do passes straight to the next one. The update
 * question is a non-cancelable dialog whose button opens the app store and finishes the activity.
 */
package br.com.quarador.comum.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import br.com.quarador.BibliotecaComum.R;
import br.com.quarador.comum.asyctasks.BaixarArquivoVersionadoAsyncTask;
import br.com.quarador.comum.asyctasks.ObterVersoesArquivosAsyncTask;
import br.com.quarador.comum.singletons.AppModel;
import br.com.quarador.comum.singletons.AppServices;

public class AtividadePrincipal extends Atividade implements DialogInterface.OnClickListener
{
	protected static final String TAG = AtividadePrincipal.class.getSimpleName();  
	/**
	 * Holds the last state sent to the page, so each show or hide event fires once per change.
	 */
	private Boolean tecladoVisivel;
	private String mensagem;
	private String tituloBotao;
	/**
	 * Main-thread handler that holds the delayed version check until it runs.
	 */
	private final Handler verificacao = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		
		// Inicializar variáveis
		tecladoVisivel = false;
		// Verificar estado da aplicação
		if (savedInstanceState != null) 
		{
	        mensagem = savedInstanceState.getString("mensagem");
	        tituloBotao = savedInstanceState.getString("tituloBotao");
	    }
		
		// Orientação
		if (!AppModel.getInstance().rodandoNoTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Comportamento do teclado
		if (AppModel.getInstance().rodandoNoTablet() && AppModel.getInstance().getAplicativo() != AppModel.Aplicativo.AplicativoBeneficiario)
		{
			// Tablets pan the window over the keyboard unless this is the beneficiary app; every
			// other case resizes the layout.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		else
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		// Notificações
		IntentFilter filtroNotificacao = new IntentFilter();
		filtroNotificacao.addAction("NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_SUCESSO");
		filtroNotificacao.addAction("NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_SUCESSO");
		// Only these two actions reach notificacaoRecebida, and each one resumes the version chain
		// at its next step.
		registrarFiltrodeNotificacoes(filtroNotificacao);
		
		// Exibir página inicial
		carregarPaginaInicial();
	
		// Verificar versões em 10 segundos
		verificacao.postDelayed(new Runnable()
		{	 
			@Override
			public void run() 
			{ 
				verificarVersoesdasTabelas();
			}
		}, 10000); 
		
		// Avisar a página quando o teclado for exibido ou ocultado
		final View webView = appView.getEngine().getView();
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
            @Override
            public void onGlobalLayout() 
            {
                Rect visibleDisplayRect = new Rect();
                webView.getWindowVisibleDisplayFrame(visibleDisplayRect);

                // Root height minus visible height: for example, a root of 1920 and a visible 1100
                // give 820, which is above 100, so the keyboard counts as shown.
                int heightDiff = webView.getRootView().getHeight() - (visibleDisplayRect.bottom - visibleDisplayRect.top);

                Rect windowRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect); // Fator para remover o tamanho da barra de status.
                // The top of the decor frame is the status bar height, which is the difference
                // left when no keyboard covers the view.
                int statusBarHeight = windowRect.top;
                
                if (heightDiff > 100) 
                {
                    if (!tecladoVisivel) 
                    {
                    	appView.sendJavascript("$(window.document).trigger('native:showkeyboard');");
                    	tecladoVisivel = true;
                    }
                }
                else
                if (heightDiff <= statusBarHeight) 
                {
                    if (tecladoVisivel) 
                    {
                    	appView.sendJavascript("$(window.document).trigger('native:hidekeyboard');");
                    	tecladoVisivel = false;
                    }
                }
            }
        });	
	}
	
	@Override
	public void onDestroy()
	{
		// A check still waiting must not run for a destroyed activity.
		verificacao.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void carregarPaginaInicial()
	{
		super.loadUrl(AppModel.getInstance().getPageRootPath());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    outState.putString("mensagem", mensagem); 
	    outState.putString("tituloBotao", tituloBotao);
	}
 
	private void validareBaixarArquivodeParametros()
	{
		// Downloads only when a newer parameters file exists and the internet is active; otherwise
		// the chain goes on to the update check.
		if (AppModel.getInstance().existeNovaVersaodoArquivo(AppModel.getInstance().getNomeArquivodeParametros()) && AppServices.getInstance().internetAtiva())
		{
			new BaixarArquivoVersionadoAsyncTask().execute(AppModel.getInstance().getNomeArquivodeParametros());
		}
		else
		{
			verificarSeDeveAtualizarAplicativo();
		}
	}
	
	private void verificarVersoesdasTabelas()
	{
		if (AppModel.getInstance().deveVerificarVersaodosArquivos("publico"))
		{
			// When no version check is due, the chain goes straight to the parameters file.
			new ObterVersoesArquivosAsyncTask().execute(AppModel.getInstance().getModulodoAplicativo(), "publico");
		}
		else
		{
			validareBaixarArquivodeParametros();
		}
	}
	
	private void verificarSeDeveAtualizarAplicativo()
	{
		if (AppModel.getInstance().deveAtualizarAplicativo())
		{
			mensagem = AppModel.getInstance().obterRecursoString(R.string.nova_versao_disponivel);
			// The button text depends on whether getTagAplicativo is null; onCreateDialog reads
			// mensagem and tituloBotao, and both are kept across recreation.
			tituloBotao = AppModel.getInstance().obterRecursoString(AppModel.getInstance().getTagAplicativo() == null ? R.string.visitar_google_play : R.string.baixar_agora);
			
			mostrarDialogo(TipoDialogo.Pergunta);
		}
	}
	

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		 
		if (id == TipoDialogo.Pergunta.ordinal())
		{
			AlertDialog alertDialog = dialogoParaCreateDialog();
			
			dialog = alertDialog;
			// Non-cancelable, so the user can leave it only through the button, which calls
			// onClick.
			alertDialog.setCancelable(false);
			alertDialog.setMessage(mensagem);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, tituloBotao, this);
		}
		else
		{
			// Repassar para a classe base
			dialog = super.onCreateDialog(id); 
		}
		
		// Retornar dialog
		return dialog;
	}
	
	@Override
	public void notificacaoRecebida(Context context, Intent intent) 
	{
		String acao = intent.getAction();

		if (acao != null)
		{ 
			// Algum arquivo de Versões foi obtido?
			if (acao.equals("NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_SUCESSO"))
			{ 
				// Validar e Baixar Arquivo de Parâmetros
				validareBaixarArquivodeParametros();
			}
			else
			if (acao.equals("NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_SUCESSO"))
			{
				// Verificar se deve atualizar o aplicativo
				verificarSeDeveAtualizarAplicativo();
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		AppServices.getInstance().abrirLojadeAplicativos();
		// Finishes the activity after sending the user to the store, whichever button was pressed.
		finish();
	}
}
