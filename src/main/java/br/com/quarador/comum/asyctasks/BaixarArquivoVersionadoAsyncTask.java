/*
 * Downloads one versioned file, identified by a code, in the background and reports the outcome
 * through AppModel notifications. doInBackground gets the file's URL from AppModel, streams the
 * response into a temporary file inside the documents folder and renames it onto the final name.
 * It returns the code on success and null on any failure. onPostExecute then records the download
 * in AppModel and sends the success notification with the code, or sends the failure notification
 * when the result is null.
 */
package br.com.quarador.comum.asyctasks;

import android.os.AsyncTask;
import android.util.Log;

import br.com.quarador.comum.singletons.AppModel;
import br.com.quarador.comum.singletons.AppServices;
import br.com.quarador.comum.utils.FileUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BaixarArquivoVersionadoAsyncTask extends AsyncTask<String, Void, String> {
	
	public static final String NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_FALHA = "NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_FALHA";
	public static final String NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_SUCESSO = "NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_SUCESSO";

	protected static final String TAG = BaixarArquivoVersionadoAsyncTask.class.getSimpleName();
	
	@Override
	protected String doInBackground(String... params) {
		// Only the first parameter is read, and it serves both as the key for the URL lookup and
		// as the file name.
		String codigo = params[0];
		String urlStr = AppModel.getInstance().obterUrldoArquivo(codigo);
		
		InputStream input = null;
		OutputStream output = null;
		
		String retorno = null;
		
		try {
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(AppServices.TIME_OUT_CONEXAO);
			connection.setReadTimeout(AppServices.TIME_OUT_LEITURA);
			connection.connect();
			
			input = new BufferedInputStream(connection.getInputStream());
			// Written beside the file and moved over it only when complete, so a failed download
			// leaves the current file whole.
			File destino = arquivoNaPasta(AppModel.getInstance().pastadeDocumentos(), codigo);
			// For a code "a.pdf" the temporary file is the destination path with ".tmp" appended,
			// in the same folder.
			File temporario = new File(destino.getPath() + ".tmp");
			output = new FileOutputStream(temporario);

			byte data[] = new byte[1024];
			int count;
			
			// The copy runs in 1024-byte chunks; read returns -1 at end of stream, and only the
			// first count bytes of each chunk are valid.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			// The stream is closed before the rename so every byte is written to the file being
			// moved; closing it again in finally has no effect.
			output.close();
			if (!temporario.renameTo(destino)) {
				throw new IOException("Não foi possível substituir o arquivo: " + codigo);
			}
			
			// Reached only when both the copy and the rename succeed; every caught exception
			// leaves retorno null, which onPostExecute treats as a failure.
			retorno = codigo;
			
		} catch (MalformedURLException e) {
			Log.e(TAG, "Url mal formada: " + urlStr);
		} catch (IOException e) {
			Log.e(TAG, "Ocorreu um erro ao tentar acessar a url: " + urlStr);
		} finally {
			FileUtilities.safeClose(output);
			FileUtilities.safeClose(input);
		}
		
		return retorno;
	}

	/**
	 * Joins pasta and nome by plain concatenation and rejects any path that resolves outside
	 * pasta. For example, nome "../x" under "/docs/" resolves to "/x", which lacks the "/docs/"
	 * prefix and throws. With pasta "/docs" and nome "a" the path is "/docsa", which also fails
	 * the check.
	 */
	private static File arquivoNaPasta(String pasta, String nome) throws IOException {
		File base = new File(pasta).getCanonicalFile();
		File destino = new File(pasta + nome).getCanonicalFile();
		// The trailing separator is added unless already present (a root path has one), so a
		// sibling such as "/docs2" is not taken as lying inside "/docs".
		String prefixo = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!destino.getPath().startsWith(prefixo)) {
			throw new IOException("Caminho fora da pasta de documentos: " + nome);
		}
		return destino;
	}

	@Override
	protected void onPostExecute(String codigo) {
		super.onPostExecute(codigo);
		
		if (codigo == null) {
			Log.e(TAG, "Não foi recebido o arquivo versionado");
			AppModel.getInstance().enviarNotificacao(NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_FALHA);
		} else {
			Log.v(TAG, "Recebido e repassado o conteúdo do arquivo versionado");
			AppModel.getInstance().arquivoVersionadoBaixado(codigo);
			AppModel.getInstance().enviarNotificacao(NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_SUCESSO, codigo);
		}
	}
}
