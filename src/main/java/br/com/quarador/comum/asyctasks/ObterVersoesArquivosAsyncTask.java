/*
 * Fetches, in the background, the versioned-file list of a module under a given restriction from a
 * REST endpoint, and stores each file's next version in AppModel. doInBackground builds the URL
 * from both parameters, runs the GET through AppServices and parses the body with Jackson into a
 * Map, returning null when either step fails. onPostExecute walks the "arquivos" list, stores each
 * entry and a last-check date preference, and then posts the success notification. A null result,
 * or any error while walking the list, sends the failure notification instead. The modulo and
 * restricao fields carry the parameters from the background step to onPostExecute.
 */
package br.com.quarador.comum.asyctasks;

import android.os.AsyncTask;
import android.util.Log;

import br.com.quarador.comum.singletons.AppModel;
import br.com.quarador.comum.singletons.AppServices;
import br.com.quarador.comum.utils.DateUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ObterVersoesArquivosAsyncTask extends AsyncTask<String, Void, Map<?,?>> {
	
	public static final String NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_FALHA = "NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_FALHA";
	public static final String NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_SUCESSO = "NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_SUCESSO";
	
	protected static final String TAG = ObterVersoesArquivosAsyncTask.class.getSimpleName();
	
	private String modulo;
	private String restricao;
	
	@SuppressWarnings("rawtypes")
	@Override
	protected Map<?,?> doInBackground(String... params) {
		// Two parameters are required; restricao is kept because onPostExecute builds the
		// preference key from it.
		modulo = params[0];
		restricao = params[1];
		
		// For modulo "m1" and restricao "r" the path ends in
		// "/portal/r/servicos/gerenciador-arquivo/arquivos/m1".
		String url = "https://www.operadora.example/portal/" + restricao + "/servicos/gerenciador-arquivo/arquivos/" + modulo;
		
		String conteudoRetorno = null;
		Map retorno = null;
		try {
			// Any exception here is only logged and leaves conteudoRetorno null, so the task
			// returns null.
			conteudoRetorno = AppServices.getInstance().executarGetRest(url, "vnd.amil.gerenciador.arquivo.v1", String.class);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		
		if(conteudoRetorno != null) {
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				// Reading into a raw Map makes Jackson use its default types, LinkedHashMap for
				// JSON objects and ArrayList for arrays, which the casts in onPostExecute depend
				// on.
				retorno = objectMapper.readValue(conteudoRetorno, Map.class);
			} catch (Exception e) {
				Log.e(TAG, "doInBackground: can't read result!");
			}
		}
		
		return retorno;
	}

	@Override
	protected void onPostExecute(Map<?,?> retorno) {
		super.onPostExecute(retorno);
		
		if (retorno == null) {
			Log.e(TAG, "Não foi recebido o retorno dos arquivos versionados");
			AppModel.getInstance().enviarNotificacao(NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_FALHA);
		} else {
			Log.v(TAG, "Recebido e armazenado o retorno dos arquivos versionados");
			try {
				// A missing "arquivos" key or entry field gives null, and the loop or toString
				// then throws; the catch below reports failure, but entries stored before the
				// error stay stored.
				ArrayList<Object> arquivos = (ArrayList<Object>) retorno.get("arquivos");
				for (Object arquivo : arquivos) {
					LinkedHashMap<String, Object> arquivoAtual = (LinkedHashMap<String, Object>) arquivo;
					LinkedHashMap<String, Object> dadosArquivo = (LinkedHashMap<String, Object>) arquivoAtual.get("dadosArquivo");
					
					// codigo and both dates come from the nested dadosArquivo object, while
					// download is read from the entry itself.
					AppModel.getInstance().guardarProximaVersaodoArquivo(
						dadosArquivo.get("codigo").toString(),
						dadosArquivo.get("dataCriacao").toString(),
						dadosArquivo.get("dataLimite").toString(),
						arquivoAtual.get("download").toString());
					
					// Each entry writes the same key with today's date, so the stored value does
					// not depend on the entry count; an empty list writes nothing but still sends
					// success.
					AppModel.getInstance().guardarPreferencia(
						restricao + "_UltimaVerificacaoVersaoArquivos", 
						DateUtilities.stringFromDate(new Date(), "dd/MM/yyyy"));
				}
					
				AppModel.getInstance().enviarNotificacao(NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_SUCESSO);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				AppModel.getInstance().enviarNotificacao(NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_FALHA);
			}
		}
	}

}
