/*
 * Checks the native helpers on the started app: local broadcasts sent by AppModel reaching a
 * NotificacoesDelegate, typed preferences and their defaults, the files folder and parameter file,
 * device and app facts, REST calls by AppServices against a loopback HttpServer, the font
 * AppStyles spreads over a view tree, and DateUtilities' parsing and arithmetic. Every test runs
 * after AplicativoIniciado has built the activity.
 */
package br.com.quarador.beneficiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.quarador.comum.singletons.AppModel;
import br.com.quarador.comum.singletons.AppServices;
import br.com.quarador.comum.singletons.AppStyles;
import br.com.quarador.comum.utils.DateUtilities;
import br.com.quarador.comum.utils.NotificacoesDelegate;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The native work of AppModel, AppServices, AppStyles and DateUtilities of the started app.
 */
public class AppModelTest extends AplicativoIniciado {

	private final AppModel modelo = AppModel.getInstance();

	@Test
	public void notificacoesChegamAoReceptorAteDesregistrar() {
		List<Intent> recebidas = new ArrayList<>();
		// The receiver only records each intent, so the list shows what reached it and in what
		// order.
		NotificacoesDelegate delegate = new NotificacoesDelegate((contexto, intent) -> recebidas.add(intent));
		// Only the GUIA_AUTORIZADA action is registered, so the OUTRA send below must not arrive.
		delegate.registrarFiltrodeNotificacoes(new IntentFilter("GUIA_AUTORIZADA"));
		modelo.enviarNotificacao("GUIA_AUTORIZADA");
		// The int, string and named Date variants put their value under valorInteiro, valorString
		// and the given key, as the asserts below read them.
		modelo.enviarNotificacao("GUIA_AUTORIZADA", 7);
		modelo.enviarNotificacao("GUIA_AUTORIZADA", "guia 7");
		modelo.enviarNotificacao("GUIA_AUTORIZADA", "prazo", new Date(5));
		modelo.enviarNotificacao("OUTRA");
		// Idling the main looper runs any delivery posted to it before the counts are read.
		shadowOf(Looper.getMainLooper()).idle();

		// Five sends minus the unregistered OUTRA action gives 4.
		assertEquals(4, recebidas.size());
		assertEquals(7, recebidas.get(1).getIntExtra("valorInteiro", 0));
		assertEquals("guia 7", recebidas.get(2).getStringExtra("valorString"));
		assertEquals(new Date(5), recebidas.get(3).getSerializableExtra("prazo"));

		delegate.desregistrarNotificacoes();
		modelo.enviarNotificacao("GUIA_AUTORIZADA");
		shadowOf(Looper.getMainLooper()).idle();
		// After desregistrarNotificacoes a further send leaves the count at 4.
		assertEquals(4, recebidas.size());
	}

	@Test
	public void preferenciasGuardadasEPadroes() throws Exception {
		modelo.guardarPreferencia("nome", "Ana");
		modelo.guardarPreferencia("carteirinha", 123456789012L);
		modelo.guardarPreferencia("titular", true);
		modelo.guardarPreferencia("validade", new Date(1800000000000L));
		// The list is stored as JSON text, so it reads back as a plain string.
		modelo.guardarPreferenciaJSON("planos", Arrays.asList("ouro", "prata"));

		assertEquals("Ana", modelo.obterPreferenciaString("nome"));
		assertEquals(Long.valueOf(123456789012L), modelo.obterPreferenciaLong("carteirinha"));
		assertTrue(modelo.obterPreferenciaBoolean("titular", false));
		assertEquals(new Date(1800000000000L), modelo.obterPreferenciaDate("validade"));
		assertEquals("[\"ouro\",\"prata\"]", modelo.obterPreferenciaString("planos"));

		// An absent key gives null for a string, 0 for a long, Date(0) for a date, and the passed
		// default where an overload takes one.
		assertNull(modelo.obterPreferenciaString("ausente"));
		assertEquals("padrão", modelo.obterPreferenciaString("ausente", "padrão"));
		assertEquals(Long.valueOf(0), modelo.obterPreferenciaLong("ausente"));
		assertFalse(modelo.obterPreferenciaBoolean("ausente", false));
		assertEquals(new Date(0), modelo.obterPreferenciaDate("ausente"));
		assertEquals(new Date(9), modelo.obterPreferenciaDate("ausente", new Date(9)));
	}

	@Test
	public void arquivosDaPastaDeDocumentos() throws Exception {
		// The documents folder is the app's files directory with a trailing separator, so names
		// can be appended directly.
		assertEquals(atividade.getFilesDir().getAbsolutePath() + File.separator, modelo.pastadeDocumentos());
		File parametros = modelo.arquivodeParametros();
		assertEquals(new File(modelo.pastadeDocumentos(), "mobile.beneficiarios.parametros.cordova"), parametros);
		// Loading the parameter file before anything writes it gives null.
		assertNull(modelo.carregarArquivo(parametros));

		Files.writeString(parametros.toPath(), "linha 1\nlinha 2");
		String separador = System.lineSeparator();
		// Each line comes back followed by the system line separator, the last one included: linha
		// 1, newline, linha 2 becomes linha 1, separator, linha 2, separator.
		assertEquals("linha 1" + separador + "linha 2" + separador, modelo.carregarArquivo(parametros));

		// 131073 characters, one over 128 KiB, make the load give null instead of the content.
		Files.writeString(parametros.toPath(), "x".repeat(128 * 1024 + 1));
		assertNull(modelo.carregarArquivo(parametros));
	}

	@Test
	public void fatosDoAparelhoEDoAplicativo() {
		// With no qualifiers Robolectric presents a portrait phone, so neither tablet nor
		// landscape holds.
		assertFalse(modelo.rodandoNoTablet());
		assertFalse(modelo.orientacaoPaisagem());
		assertTrue(modelo.orientacaoRetrato());
		assertEquals("quarador", modelo.contexto());
		assertEquals("1.0", modelo.versaodoAplicativo());
		assertEquals("mobile.beneficiario", modelo.getModulodoAplicativo());

		// setAplicativo changes the module and the parameter-file name together; null clears both
		// to null.
		modelo.setAplicativo(AppModel.Aplicativo.AplicativoCorretor);
		assertEquals("mobile.corretor", modelo.getModulodoAplicativo());
		assertEquals("mobile.corretor.parametros.cordova", modelo.getNomeArquivodeParametros());
		modelo.setAplicativo(AppModel.Aplicativo.AplicativoMedico);
		assertEquals("mobile.medico", modelo.getModulodoAplicativo());
		assertEquals("mobile.medico.parametros.cordova", modelo.getNomeArquivodeParametros());
		modelo.setAplicativo(null);
		assertNull(modelo.getModulodoAplicativo());
		assertNull(modelo.getNomeArquivodeParametros());
	}

	/**
	 * sw600dp-land gives a smallest width of 600 dp in landscape, which counts as a tablet; unlike
	 * the phone case in BeneficiariosActivityTest, the activity then asks for no fixed
	 * orientation.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletEmPaisagemNaoTravaAOrientacao() {
		assertTrue(modelo.rodandoNoTablet());
		assertTrue(modelo.orientacaoPaisagem());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, atividade.getRequestedOrientation());
	}

	@Test
	public void servicosRest() throws Exception {
		List<String> pedidos = new ArrayList<>();
		// Port 0 lets the system pick a free port; the handler records method, Accept,
		// Content-Type, X-Token and body of each request, and answers 404 for /ausente and 200
		// otherwise.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			pedidos.add(troca.getRequestMethod() + " " + troca.getRequestHeaders().getFirst("Accept") + " "
					+ troca.getRequestHeaders().getFirst("Content-Type") + " " + troca.getRequestHeaders().getFirst("X-Token")
					+ " " + new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] corpo = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(troca.getRequestURI().getPath().equals("/ausente") ? 404 : 200, corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		servidor.start();
		String url = "http://127.0.0.1:" + servidor.getAddress().getPort();
		AppServices servicos = AppServices.getInstance();
		try {
			// The vendor name becomes an Accept of application/vnd.operadora.guia.v1+json; a GET
			// sends no content type, so the record shows null, and its empty body leaves a
			// trailing space.
			assertEquals("{\"ok\":true}", servicos.executarGetRest(url + "/guias", "vnd.operadora.guia.v1",
					Collections.singletonMap("X-Token", "abc"), String.class));
			assertEquals("GET application/vnd.operadora.guia.v1+json null abc ", pedidos.get(0));

			LinkedMultiValueMap<String, Object> campos = new LinkedMultiValueMap<>();
			campos.add("nome", "Ana Lima");
			campos.add("plano", "ouro");
			// Form fields are URL-encoded in insertion order, the space in Ana Lima turning into a
			// plus; the pattern allows a charset after the content type, and with no header map
			// X-Token is null.
			servicos.executarPostRest(url + "/cadastro", "vnd.operadora.cadastro.v1", campos, String.class);
			assertTrue(pedidos.get(1), pedidos.get(1).matches("POST application/vnd.operadora.cadastro.v1\\+json "
					+ "application/x-www-form-urlencoded.* null nome=Ana\\+Lima&plano=ouro"));

			// A 404 must surface as HttpClientErrorException; reaching the AssertionError means
			// none was thrown.
			try {
				servicos.executarGetRest(url + "/ausente", String.class);
				throw new AssertionError("404 sem exceção");
			} catch (HttpClientErrorException e) {
				assertEquals(404, e.getRawStatusCode());
			}
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			servidor.stop(0);
		}

		assertTrue(servicos.internetAtiva());
		// With no active network info internetAtiva turns false.
		shadowOf((ConnectivityManager) atividade.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(servicos.internetAtiva());
	}

	@Test
	public void fontePadraoNosControles() {
		// The edit text and text view sit in a nested group, so the font must reach children below
		// the first level.
		LinearLayout tela = new LinearLayout(atividade);
		LinearLayout grupo = new LinearLayout(atividade);
		Button botao = new Button(atividade);
		EditText campo = new EditText(atividade);
		TextView texto = new TextView(atividade);
		tela.addView(botao);
		tela.addView(grupo);
		grupo.addView(campo);
		grupo.addView(texto);

		AppStyles.getInstance().formatarControles(tela);
		Typeface fonte = AppStyles.getInstance().getFontePadrao();
		assertTrue(fonte != Typeface.DEFAULT);
		assertEquals(fonte, botao.getTypeface());
		assertEquals(fonte, campo.getTypeface());
		assertEquals(fonte, texto.getTypeface());
	}

	@Test
	public void datas() {
		Date data = DateUtilities.dateFromString("31/01/2027 23:00", "dd/MM/yyyy HH:mm");
		assertEquals("31/01/2027 23:00", DateUtilities.stringFromDate(data, "dd/MM/yyyy HH:mm"));
		// Text that does not match the pattern parses to null rather than throwing.
		assertNull(DateUtilities.dateFromString("31-01-2027", "dd/MM/yyyy"));
		// Adding a day to 31/01/2027 23:00 crosses into February; adding two hours instead gives
		// 01/02/2027 01:00.
		assertEquals("01/02/2027 23:00", DateUtilities.stringFromDate(DateUtilities.adicionarDias(data, 1), "dd/MM/yyyy HH:mm"));
		assertEquals("01/02/2027 01:00", DateUtilities.stringFromDate(DateUtilities.adicionarHoras(data, 2), "dd/MM/yyyy HH:mm"));

		// dateWithoutTime is today at 00:00:00, checked against today's date formatted from a
		// fresh Date.
		Date hoje = DateUtilities.dateWithoutTime();
		assertEquals(DateUtilities.stringFromDate(new Date(), "dd/MM/yyyy") + " 00:00:00",
				DateUtilities.stringFromDate(hoje, "dd/MM/yyyy HH:mm:ss"));
	}
}
