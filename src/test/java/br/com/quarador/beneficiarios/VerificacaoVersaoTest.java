/*
 * Checks the app's daily version check of its parameters file over HTTPS, against a local TLS file
 * server that sits behind a CONNECT proxy on a free loopback port. Each test turns the proxy
 * system properties on in setup. The server's handler counts version-list queries for the module
 * and can send a truncated parameters file that stalls until teardown releases it. Every other
 * request goes to GerenciadorArquivo, which serves the temporary folder. Each test publishes
 * parameters into the folder's mobile.beneficiario module, waits until the async work shows a
 * dialog, stores versions or broadcasts a failure, then checks AppModel, the dialog and the query
 * count.
 */
package br.com.quarador.beneficiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import br.com.quarador.comum.asyctasks.BaixarArquivoVersionadoAsyncTask;
import br.com.quarador.comum.asyctasks.ObterVersoesArquivosAsyncTask;
import br.com.quarador.comum.singletons.AppModel;
import br.com.quarador.comum.utils.NotificacoesDelegate;
import br.com.quarador.stubs.GerenciadorArquivo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The daily version check against the file-manager stand-in, reached through the proxy
 * settings that point the service's host at this machine.
 */
public class VerificacaoVersaoTest extends AplicativoIniciado {

	/**
	 * File code in the module listing, the last path segment of its download, the name it is saved
	 * under in the documents folder and the key AppModel keeps its versions by.
	 */
	private static final String PARAMETROS = "mobile.beneficiarios.parametros.cordova";
	/**
	 * Written into the published JSON; the first test expects it in the saved file and as the data
	 * of the store intent.
	 */
	private static final String URL = "http://www.operadora-saude.example/atualizar";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	/**
	 * The proxy socket; closing it ends the accept loop, whose IOException stops the HTTPS server
	 * as well.
	 */
	private ServerSocket servidor;
	/**
	 * Counts only version-list requests, whose path ends in the module name; file downloads end in
	 * the file code.
	 */
	private final AtomicInteger consultas = new AtomicInteger();
	/**
	 * Set on the test thread and read on the server's handler threads.
	 */
	private volatile boolean interromperDownload;
	/**
	 * Starts with no permits, so a stalled handler blocks until pararServico releases one.
	 */
	private final Semaphore liberarDownload = new Semaphore(0);

	@Before
	public void iniciarServico() throws Exception {
		// The singleton outlives each test's application; its parameters are read once.
		AppModel.getInstance().setParametroNovaAtualizacao(null);
		GerenciadorArquivo gerenciador = new GerenciadorArquivo(pasta.getRoot());
		// The keystore sits in the per-test temporary folder, so keytool makes a fresh key for
		// each test.
		SSLContext tls = GerenciadorArquivo.contextoTls(new File(pasta.getRoot(), "chaves.p12"));
		// Port 0 lets the proxy take any free port, which is read back for https.proxyPort.
		servidor = GerenciadorArquivo.servir(troca -> {
			if (troca.getRequestURI().getPath().endsWith("/mobile.beneficiario")) {
				consultas.incrementAndGet();
			}
			if (interromperDownload && troca.getRequestURI().getPath().endsWith(PARAMETROS)) {
				// Part of the file, then the connection stalls until the test ends.
				troca.sendResponseHeaders(200, 100);
				troca.getResponseBody().write("{\"android\"".getBytes());
				troca.getResponseBody().flush();
				liberarDownload.acquireUninterruptibly();
				troca.close();
				return;
			}
			gerenciador.handle(troca);
		}, tls, 0);
		// The certificate is self-signed by keytool, so the handshake depends on the client
		// trusting this context.
		confiarNoGerenciador(tls);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(servidor.getLocalPort()));
	}

	@After
	public void pararServico() throws IOException {
		// Without this release, a handler stalled by interromperDownload would block its thread
		// forever.
		liberarDownload.release();
		System.clearProperty("https.proxyHost");
		servidor.close();
	}

	private void publicarParametros(String ultimaVersao) throws IOException {
		// newFolder throws if the folder already exists, so parameters can be published only once
		// per test.
		File modulo = pasta.newFolder("mobile.beneficiario");
		// The tests treat 1.0.1 as newer than the app's own version and 1.0 as the same.
		Files.writeString(new File(modulo, PARAMETROS).toPath(), "{\"android\":{\"quarador\":{\"ultima_versao\":\""
				+ ultimaVersao + "\",\"url\":\"" + URL + "\",\"novidades\":\"\"}}}");
	}

	@Test
	public void versaoNovaBaixaParametrosEPerguntaSeAtualiza() throws Exception {
		publicarParametros("1.0.1");
		verificar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AppModel modelo = AppModel.getInstance();
		assertNotNull(modelo.obterVersaodoArquivo(PARAMETROS));
		// After the download, the stored version equals the new one from the listing, which is the
		// file's modification time.
		assertEquals(modelo.obterNovaVersaodoArquivo(PARAMETROS), modelo.obterVersaodoArquivo(PARAMETROS));
		assertTrue(modelo.carregarArquivo(new File(modelo.pastadeDocumentos() + PARAMETROS)).contains(URL));

		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogo.isShowing());
		assertEquals(atividade.getString(R.string.nova_versao_disponivel), shadowOf(dialogo).getMessage());
		assertEquals(atividade.getString(R.string.visitar_google_play), dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted on the main thread before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent loja = shadowOf(atividade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, loja.getAction());
		assertEquals(URL, loja.getDataString());
		assertTrue(atividade.isFinishing());
	}

	@Test
	public void mesmaVersaoNaoPerguntaENoMesmoDiaNaoConsultaDeNovo() throws Exception {
		publicarParametros("1.0");
		controller.recreate(); // a rotation before the check: only the new activity checks
		verificar(() -> AppModel.getInstance().obterVersaodoArquivo(PARAMETROS) != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The recreated activity and the first one together made a single list query.
		assertEquals(1, consultas.get());

		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(BeneficiariosActivity.class).setup();
		// The condition never holds, so the wait runs to whatever limit verificar has, leaving
		// time for a second query to appear.
		verificar(() -> false);
		assertEquals(1, consultas.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void servicoFalhandoNaoPergunta() throws Exception {
		boolean[] falhou = { false };
		new NotificacoesDelegate((contexto, intent) -> falhou[0] = true).registrarFiltrodeNotificacoes(
				new IntentFilter(ObterVersoesArquivosAsyncTask.NOTIFICACAO_OBTER_VERSOES_ARQUIVOS_FALHA));
		// Nothing is published, so the module folder is missing, the listing answers 404 and the
		// failure broadcast follows.
		verificar(() -> falhou[0]);

		assertTrue(falhou[0]);
		assertNull(AppModel.getInstance().obterNovaVersaodoArquivo(PARAMETROS));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadInterrompidoFalhaEMantemOArquivoAtual() throws Exception {
		File atual = new File(AppModel.getInstance().pastadeDocumentos() + PARAMETROS);
		// The current file is written before the check, so it can be shown to be left unchanged by
		// the failed download.
		Files.writeString(atual.toPath(), "{\"android\":{}}");
		publicarParametros("2.0");
		// Set before the check starts so that the first parameters download already stalls.
		interromperDownload = true;
		boolean[] falhou = { false };
		new NotificacoesDelegate((contexto, intent) -> falhou[0] = true).registrarFiltrodeNotificacoes(
				new IntentFilter(BaixarArquivoVersionadoAsyncTask.NOTIFICACAO_DOWNLOAD_ARQUIVO_VERSIONADO_FALHA));
		verificar(() -> falhou[0]);
		aguardar(() -> falhou[0]); // the read timeout is 15 s

		assertTrue(falhou[0]);
		assertEquals("{\"android\":{}}", Files.readString(atual.toPath()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
