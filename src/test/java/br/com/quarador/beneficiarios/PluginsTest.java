/*
 * Drives every Cordova plugin the page uses through executar and checks what comes back in
 * resposta, or the intent, dialog, clipboard entry, tag or script the plugin produces. Answers
 * that come later, after an activity result, a dialog button or an opened notification, are fed in
 * through Robolectric shadows and read after idling the main looper. Helpers wait for an activity
 * another thread starts and read the hits the analytics SDK writes to its database.
 */
package br.com.quarador.beneficiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebViewClient;

import br.com.quarador.comum.plugins.PushNotification;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each plugin as the page reaches it through Cordova's PluginManager.
 */
public class PluginsTest extends AplicativoIniciado {

	/**
	 * The registered service names; acaoDesconhecidaNaoEhExecutada runs an unknown action on each.
	 */
	private static final String[] SERVICOS = { "Analytics", "AppManifest", "Calendar", "ChooserDialog", "Clipboard",
			"DatePicker", "EmailComposer", "FileChooser", "FocusedView", "Orientation", "PushNotification", "TimePicker" };

	/**
	 * getStatus gives an int, hence the ordinal; messages are JSON-encoded, so a null argument
	 * means the string OK in quotes.
	 */
	private void assertSucesso(String mensagem) {
		assertEquals(PluginResult.Status.OK.ordinal(), resposta.getStatus());
		assertEquals(mensagem == null ? "\"OK\"" : mensagem, resposta.getMessage());
	}

	private void assertErro(String mensagem) {
		assertEquals(PluginResult.Status.ERROR.ordinal(), resposta.getStatus());
		assertEquals(mensagem, resposta.getMessage());
	}

	/**
	 * A one-slot array lets the lambda keep the intent it found; waiting covers plugins that start
	 * the activity from another thread.
	 */
	private IntentForResult atividadeIniciada() throws InterruptedException {
		IntentForResult[] iniciada = { null };
		aguardar(() -> (iniciada[0] = shadowOf(atividade).getNextStartedActivityForResult()) != null);
		return iniciada[0];
	}

	/** The hits the SDK has written so far, one a line. */
	private String hitsGravados() {
		// The database file may not exist yet and its hits2 table may be missing for a while; the
		// SQLiteException is then swallowed and the text stays as collected.
		String hits = "";
		File banco = atividade.getDatabasePath("google_analytics_v4.db");
		if (banco.exists()) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(banco.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try (Cursor c = db.rawQuery("SELECT hit_string FROM hits2", null)) {
				while (c.moveToNext()) {
					hits += c.getString(0) + "\n";
				}
			} catch (SQLiteException aindaSemTabela) {
			}
			db.close();
		}
		return hits;
	}

	@Test
	public void acaoDesconhecidaNaoEhExecutada() throws Exception {
		for (String servico : SERVICOS) {
			// execute returning false tells Cordova the action is unknown; the service name labels
			// the failing case.
			assertFalse(servico, executar(servico, "acaoDesconhecida", "[]"));
		}
	}

	@Test
	public void analyticsGravaOsHits() throws Exception {
		executar("Analytics", "startTrackerWithAccountID", "['UA-1234-1']");
		executar("Analytics", "sendView", "['Inicio']");
		executar("Analytics", "sendEvent", "['Consulta', 'agendar', 'cardiologia', 3]");
		// Only the last call's answer is kept in resposta, so this checks sendEvent.
		assertSucesso(null);

		String[] hits = { "" };
		// The SDK writes hits in the background, so the poll repeats until both a screenview and
		// an event hit are stored.
		aguardar(() -> (hits[0] = hitsGravados()).contains("t=screenview") && hits[0].contains("t=event"));
		// Measurement Protocol fields: tracking id, hit type, screen name, event category, action,
		// label and value.
		for (String campo : new String[] { "tid=UA-1234-1", "t=screenview", "cd=Inicio", "t=event", "ec=Consulta", "ea=agendar", "el=cardiologia", "ev=3" }) {
			assertTrue(hits[0], hits[0].contains(campo));
		}
	}

	@Test
	public void appManifestDaOsParametrosEDeixaLinksTelAoSistema() throws Exception {
		executar("AppManifest", "parameters", "[]");
		JSONObject parametros = new JSONObject(resposta.getMessage());
		assertEquals("1.0", parametros.getString("appVersion"));
		assertEquals("br.com.quarador.beneficiarios", parametros.getString("packageName"));
		assertEquals(atividade.getString(R.string.facebook_app_id), parametros.getString("facebookAppID"));
		// The cache folder is the public Downloads directory plus the package name.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
				+ "/br.com.quarador.beneficiarios", parametros.getString("cacheFolder"));

		WebViewClient cliente = shadowOf(webView()).getWebViewClient();
		// An https link is taken over but opens nothing, while a tel: link goes to the system as
		// ACTION_VIEW with the same Uri.
		assertTrue(cliente.shouldOverrideUrlLoading(webView(), "https://www.operadora-saude.example/"));
		assertNull(shadowOf(atividade).getNextStartedActivity());
		assertTrue(cliente.shouldOverrideUrlLoading(webView(), "tel:08007771234"));
		Intent discador = shadowOf(atividade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, discador.getAction());
		assertEquals(Uri.parse("tel:08007771234"), discador.getData());
	}

	@Test
	public void calendarAbreOEventoEAvisaNaVolta() throws Exception {
		executar("Calendar", "createEventInteractively", "[{title: 'Consulta', startTime: 1800000000000, location: 'Clínica',"
				+ " notes: 'Levar exames', options: {url: 'http://operadora.example/c'}}]");
		IntentForResult evento = atividadeIniciada();
		assertEquals(Intent.ACTION_EDIT, evento.intent.getAction());
		assertEquals("Consulta", evento.intent.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(1800000000000L, evento.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// With no end time given, the end is one hour after the start: 1800000000000 + 3600000 =
		// 1800003600000.
		assertEquals(1800003600000L, evento.intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Clínica", evento.intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// The description joins the notes and options.url with a space.
		assertEquals("Levar exames http://operadora.example/c", evento.intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// No answer is sent until the calendar activity returns.
		assertEquals(null, resposta);

		shadowOf(atividade).receiveResult(evento.intent, Activity.RESULT_OK, null);
		assertSucesso(null);
	}

	@Test
	public void chooserDialogRespondeAPosicaoEscolhida() throws Exception {
		executar("ChooserDialog", "show", "['Plano', ['Básico', 'Ouro', 'Prata']]");
		ShadowAlertDialog dialogo = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Ouro", dialogo.getItems()[1]);
		// Clicking index 1 answers 2: positions go back 1-based.
		dialogo.clickOnItem(1);
		assertSucesso("2");
	}

	@Test
	public void clipboardCopiaOTexto() throws Exception {
		executar("Clipboard", "copyText", "['carteirinha 123']");
		assertSucesso(null);
		ClipboardManager clipboard = (ClipboardManager) atividade.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("carteirinha 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Empty arguments give the error message instead of a copy.
		executar("Clipboard", "copyText", "[]");
		assertErro("\"Não foi possível copiar o texto.\"");
	}

	@Test
	public void datePickerRespondeAEscolhaOuADataDada() throws Exception {
		executar("DatePicker", "show", "['25/12/2026']");
		DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 11 is December, DatePicker months being 0-based; the chosen 2027, 0, 5 comes back
		// as 05/01/2027.
		assertEquals(11, dialogo.getDatePicker().getMonth());
		dialogo.updateDate(2027, 0, 5);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so any answer posted to the main looper is sent before resposta is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05/01/2027", resposta.getStrMessage());

		executar("DatePicker", "show", "['25/12/2026']");
		dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialogo.updateDate(2027, 0, 5);
		// Cancelling answers the date given to show, not the one changed in the picker.
		dialogo.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25/12/2026", resposta.getStrMessage());
	}

	@Test
	public void timePickerRespondeAEscolhaOuAHoraDada() throws Exception {
		executar("TimePicker", "show", "['08:30']");
		TimePickerDialog dialogo = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialogo.updateTime(9, 5);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Hours and minutes are zero-padded: 9, 5 gives 09:05.
		assertEquals("09:05", resposta.getStrMessage());

		executar("TimePicker", "show", "['08:30']");
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling answers the time given to show.
		assertEquals("08:30", resposta.getStrMessage());
	}

	@Test
	public void emailComposerVerificaOsAppsEContasEAbreORascunho() throws Exception {
		executar("EmailComposer", "canSendMail", "[]");
		// No app handles mailto: yet, so the answer is 0.
		assertSucesso("0");
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = app.activityInfo.name = "br.example.email";
		shadowOf(atividade.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app);
		executar("EmailComposer", "canSendMail", "[]");
		// An email app alone still gives 0; adding an account below turns it to 1.
		assertSucesso("0");
		shadowOf(AccountManager.get(atividade)).addAccount(new Account("eu@example.com", "com.google"));
		executar("EmailComposer", "canSendMail", "[]");
		assertSucesso("1");

		executar("EmailComposer", "open", "[{subject: 'Reembolso', body: 'Segue o recibo', to: ['a@example.com'],"
				+ " cc: ['b@example.com'], bcc: ['c@example.com'], attachments: [{path: 'file:///sdcard/recibo.pdf'}]}]");
		// The started intent carries the draft under EXTRA_INTENT.
		Intent rascunho = atividadeIniciada().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, rascunho.getAction());
		assertEquals("message/rfc822", rascunho.getType());
		assertEquals("Reembolso", rascunho.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Segue o recibo", rascunho.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("a@example.com", rascunho.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("b@example.com", rascunho.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		assertEquals("c@example.com", rascunho.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
		ArrayList<Uri> anexos = rascunho.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// A file: attachment path arrives as the Uri of that file.
		assertEquals(Uri.fromFile(new File("/sdcard/recibo.pdf")), anexos.get(0));

		executar("EmailComposer", "open", "[{to: 'a@example.com'}]");
		// to given as a string instead of an array is refused with Invalid params.
		assertErro("\"Invalid params!\"");
	}

	@Test
	public void fileChooserRespondeOArquivoEscolhido() throws Exception {
		executar("FileChooser", "pick", "['Anexar']");
		IntentForResult escolha = atividadeIniciada();
		// The picker is wrapped: its ACTION_GET_CONTENT intent rides under EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) escolha.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		shadowOf(atividade).receiveResult(escolha.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/laudo.pdf")));
		JSONObject arquivo = new JSONObject(resposta.getMessage());
		// A file: Uri gives its path directly, and the .pdf extension maps to application/pdf.
		assertEquals("/sdcard/laudo.pdf", arquivo.getString("path"));
		assertEquals("application/pdf", arquivo.getString("mimeType"));

		executar("FileChooser", "pick", "['Anexar']");
		shadowOf(atividade).receiveResult(atividadeIniciada().intent, Activity.RESULT_OK, new Intent());
		// A result with no data Uri answers the error.
		assertErro("\"Nenhum arquivo foi escolhido\"");
	}

	@Test
	public void focusedViewRedesenhaAVisaoComFoco() throws Exception {
		shadowOf(atividade).setCurrentFocus(webView()); // the page's WebView, focused as on a device
		// Clearing the flag first means wasInvalidated below can only come from redraw.
		shadowOf(webView()).clearWasInvalidated();
		executar("FocusedView", "redraw", "[]");
		assertSucesso(null);
		assertTrue(shadowOf(webView()).wasInvalidated());

		shadowOf(atividade).setCurrentFocus(null);
		// With nothing focused, redraw still answers OK.
		executar("FocusedView", "redraw", "[]");
		assertSucesso(null);
	}

	@Test
	public void orientationTravaDestravaEVerificaRetrato() throws Exception {
		executar("Orientation", "lock", "[]");
		assertSucesso(null);
		executar("Orientation", "unlock", "[]");
		assertSucesso(null);
		executar("Orientation", "check", "[]");
		// Robolectric's default configuration is portrait, so isLandscape is false.
		assertFalse(new JSONObject(resposta.getMessage()).getBoolean("isLandscape"));
	}

	@Test
	@Config(qualifiers = "land")
	public void orientationVerificaPaisagem() throws Exception {
		executar("Orientation", "check", "[]");
		assertTrue(new JSONObject(resposta.getMessage()).getBoolean("isLandscape"));
	}

	/**
	 * Builds an opened notification with the given title, optional extra data as JSON, and action
	 * id ver.
	 */
	private OSNotificationOpenResult notificacao(String titulo, String dados) throws Exception {
		OSNotificationOpenResult resultado = new OSNotificationOpenResult();
		resultado.notification = new OSNotification();
		resultado.notification.payload = new OSNotificationPayload();
		resultado.notification.payload.title = titulo;
		resultado.notification.payload.additionalData = dados == null ? null : new JSONObject(dados);
		resultado.action = new OSNotificationAction();
		resultado.action.actionID = "ver";
		return resultado;
	}

	@Test
	public void pushNotificationGuardaTagsEEntregaANotificacaoAberta() throws Exception {
		executar("PushNotification", "registerForRemoteNotification", "[]");
		assertSucesso(null);
		executar("PushNotification", "addTag", "['plano', 'ouro']");
		// Tags go to OneSignal's static map, where the test reads them directly.
		assertEquals("ouro", OneSignal.tags.get("plano"));
		executar("PushNotification", "removeTag", "['plano']");
		assertFalse(OneSignal.tags.containsKey("plano"));

		ligarPonte();
		// With extra data the page gets a checknotification trigger carrying isAppActive false and
		// the action id.
		OneSignal.notificationOpenedHandler.notificationOpened(notificacao("Guia", "{guia: 42}"));
		assertEquals("$(window.document).trigger('native:checknotification', {isAppActive: false, actionID: \"ver\"});",
				ultimoJavascript());
		executar("PushNotification", "checkLastNotification", "[]");
		// The stored data is handed over once; the second check gets an error with an empty
		// message.
		assertSucesso("{\"guia\":42}");
		executar("PushNotification", "checkLastNotification", "[]");
		assertErro("\"\"");

		OneSignal.notificationOpenedHandler.notificationOpened(notificacao("Olá", null));
		// With no extra data the title is shown through Utils.alert.
		assertEquals("Utils.alert(\"Olá\");", ultimoJavascript());

		// loadNotification takes the notificacao object inside the com.parse.Data JSON extra and
		// returns true; checkLastNotification then answers with it.
		assertTrue(PushNotification.loadNotification(new Intent().putExtra("com.parse.Data", "{notificacao: {guia: 7}}")));
		executar("PushNotification", "checkLastNotification", "[]");
		assertSucesso("{\"guia\":7}");

		// An intent without com.parse.Data gives false.
		assertFalse(PushNotification.loadNotification(new Intent().putExtra("outro", "x")));
	}
}
