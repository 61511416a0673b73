/*
 * Keeps app-wide state in one lazily created singleton: the Application set by inicializar, an
 * optional current screen context, the app variant and the update parameters read from a JSON
 * file. Nearly every method resolves its Context through getContext, so inicializar must run
 * before any of them. Preferences, local broadcasts, resources and file loading all go through
 * that context. Versioned files are tracked as preference pairs, a pending version and a current
 * one, keyed by a file code. deveAtualizarAplicativo loads the parameters file once and compares
 * the installed version name with the newest one it lists.
 */
package br.com.quarador.comum.singletons;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;

import br.com.quarador.BibliotecaComum.R;
import br.com.quarador.comum.activities.Atividade;
import br.com.quarador.comum.model.ParametroAtualizacao;
import br.com.quarador.comum.utils.DateUtilities;
import br.com.quarador.comum.utils.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Lombok generates getters and setters for the instance fields, plus equals, hashCode and
 * toString; getContext is written by hand, so Lombok does not generate that getter.
 */
@Data
public class AppModel {

    public static final String CHAVE_ATIVOU_NOTIFICACOES_PUSH = "ChaveAtivouNotificacoesPush";

    public enum Aplicativo {
        AplicativoBeneficiario,
        AplicativoCorretor,
        AplicativoMedico
    }

    /**
     * These four keys are prefixes: the file code is appended to each, so every versioned file
     * gets its own set of entries.
     */
    public static final String CHAVE_VERSAO_ARQUIVO = "VersaoArquivo";
    public static final String CHAVE_NOVA_VERSAO_ARQUIVO = "NovaVersaoArquivo";
    public static final String CHAVE_DATA_LIMITE_ARQUIVO = "DataLimiteArquivo";
    public static final String CHAVE_URL_ARQUIVO = "UrlArquivo";
    public static final String DATA_SEM_LIMITE_DO_ARQUIVO = "01/01/9999 12:00:00";
    public static final String CHAVE_ULTIMA_VERIFICACAO_VERSAO_ARQUIVOS = "UltimaVerificacaoVersaoArquivos";
    protected static final String TAG = AppModel.class.getSimpleName();

    /**
     * Created on first getInstance call and never replaced; the constructor is private so this is
     * the only instance.
     */
    private static AppModel instance;
    /**
     * Set only by inicializar; until then getApplicationContext, and anything falling back to it,
     * fails on a null application.
     */
    private Context application;
    /**
     * Optional screen context set through the Lombok setter; when null, getContext uses the
     * application context instead.
     */
    private Context context;
    private Aplicativo aplicativo;
    private String identificadordoAplicativo;
    private String facebookAppId;
    /**
     * Cached result of carregarNovosParametros; while it stays null, carregarParametros tries to
     * load the file again.
     */
    private ParametroAtualizacao parametroNovaAtualizacao;
    /**
     * Optional key that selects a nested block inside the context block of the parameters file.
     */
    private String tagAplicativo;

    private AppModel() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized AppModel getInstance() {
        if (instance == null) {
            instance = new AppModel();
        }
        return instance;

    }

    public void inicializar(Application application) {
        this.application = application;
    }

    // Métodos Para Gerenciamento do Contexto da Aplicação

    public Context getApplicationContext() {
        return this.getApplication().getApplicationContext();
    }

    public Context getContext() {
        // Prefers the screen context so resources and services match the current screen, otherwise
        // the application context.
        return context != null ? context : getApplicationContext();
    }

    public Atividade atividadeAtual() {
        // Returns null when no screen context is set; a non-null context must be an Atividade or
        // the cast throws.
        return (Atividade)context;
    }

    /**
     * Takes the package segment right after "br.com."; for "br.com.exemplo.app" the reluctant
     * group stops at the next dot and yields "exemplo". Returns null when the identifier has no
     * such segment.
     */
    public String contexto() {

        String contexto = null;

        Pattern pattern = Pattern.compile("br\\.com\\.(\\w+?)\\.");
        Matcher matcher = pattern.matcher(this.identificadordoAplicativo);

        if (matcher.find())
        {
            contexto = matcher.group(1);
        }

        return contexto;
    }

    // Métodos para Gerenciamento de Preferências

    public SharedPreferences obterPreferenciasCompartilhadas() {
        // All preferences live in one private file named "Preferencias", whichever context is
        // current.
        return getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor obterEditordePreferenciasCompartilhadas() {
        return obterPreferenciasCompartilhadas().edit();
    }

    public void guardarPreferencia(String chave, String valor) {
        SharedPreferences.Editor editor = obterEditordePreferenciasCompartilhadas();
        editor.putString(chave, valor);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    public void guardarPreferencia(String chave, Long valor) {
        SharedPreferences.Editor editor = obterEditordePreferenciasCompartilhadas();
        editor.putLong(chave, valor);
        editor.commit();
    }

    public void guardarPreferencia(String chave, Boolean valor) {
        SharedPreferences.Editor editor = obterEditordePreferenciasCompartilhadas();
        editor.putBoolean(chave, valor);
        editor.commit();
    }

    public void guardarPreferencia(String chave, Date valor) {
        SharedPreferences.Editor editor = obterEditordePreferenciasCompartilhadas();
        // Dates are stored as epoch milliseconds, so they must be read back with
        // obterPreferenciaDate.
        editor.putLong(chave, valor.getTime());
        editor.commit();
    }


    /**
     * Stores the object as a Jackson JSON string under the key; read it back with
     * obterPreferenciaString and deserialise it yourself.
     */
    public void guardarPreferenciaJSON(String chave, Object objeto) throws JsonGenerationException, JsonMappingException, IOException {

        ObjectMapper mapper = new ObjectMapper();

        String objetoJson = mapper.writeValueAsString(objeto);
        guardarPreferencia(chave, objetoJson);
    }

    public String obterPreferenciaString(String chave) {
        return obterPreferenciasCompartilhadas().getString(chave, null);
    }

    public String obterPreferenciaString(String chave, String valorPadrao) {
        SharedPreferences preferencias = obterPreferenciasCompartilhadas();
        return preferencias.getString(chave, valorPadrao);
    }

    public Long obterPreferenciaLong(String chave) {
        // A missing key gives 0, which cannot be told apart from a stored zero.
        return obterPreferenciasCompartilhadas().getLong(chave, 0);
    }

    public Boolean obterPreferenciaBoolean(String chave, Boolean valorPadrao) {
        SharedPreferences preferencias = obterPreferenciasCompartilhadas();
        return preferencias.getBoolean(chave, valorPadrao);
    }

    public Date obterPreferenciaDate(String chave) {
        // A missing key gives 0, so the result is the epoch date rather than null.
        Long millis = obterPreferenciasCompartilhadas().getLong(chave, 0);
        return new Date(millis);
    }

    public Date obterPreferenciaDate(String chave, Date data) {
        SharedPreferences preferencias =  obterPreferenciasCompartilhadas();
        Long millis = preferencias.getLong(chave, data.getTime());
        return new Date(millis);
    } 

    @SuppressWarnings("deprecation")
    public void enviarNotificacao(String notificacao) {
        // The notification name is the Intent action, so only receivers registered with
        // LocalBroadcastManager for that action get it.
        Intent intent = new Intent(notificacao);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    public void enviarNotificacao(String notificacao, Integer valor) {
        Intent intent = new Intent(notificacao);
        // Receivers read the number from the "valorInteiro" extra; the String overload uses
        // "valorString".
        intent.putExtra("valorInteiro", valor);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    public void enviarNotificacao(String notificacao, String valor) {
        Intent intent = new Intent(notificacao);
        intent.putExtra("valorString", valor);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    public void enviarNotificacao(String notificacao, String chave, Serializable valor) {
        Intent intent = new Intent(notificacao);
        // Unlike the other overloads, the caller picks the extra key, which receivers must know.
        Bundle extras = new Bundle();
        extras.putSerializable(chave, valor);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Métodos para Gerenciamento de LayoutInflater (para manipulação de layouts configuráveis)

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
    }

    /* The following two methods are used to detect tablet form factor */

    public boolean rodandoNoTablet() {
        Resources resources = getContext().getResources();
        // The value comes from a bool resource, which the platform picks to match the current
        // device configuration.
        return resources.getBoolean(R.bool.rodando_no_tablet);
    }

    public boolean modoPaisagem() {
        Resources resources = getContext().getResources();
        return resources.getBoolean(R.bool.modo_paisagem);
    }

    public String obterRecursoString(int id) {
        Resources resources = getContext().getResources();
        return resources.getString(id);
    }

    public boolean orientacaoPaisagem() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);

        Log.v(TAG, "widthPixels: " + metrics.widthPixels);
        Log.v(TAG, "heightPixels: " + metrics.heightPixels);

        // Compares the live pixel size rather than a resource flag; a square display counts as
        // portrait.
        return metrics.widthPixels >  metrics.heightPixels;
    }

    public boolean orientacaoRetrato() {
        return !orientacaoPaisagem();
    }

    // Métodos para Carga e Manipulação de Arquivos

    public String pastadeDocumentos() {
        // Ends with a separator so a bare file name can be appended directly.
        return getContext().getFilesDir().getAbsolutePath() + File.separator;
    }

    public File arquivodeParametros() {
        String nomeArquivodeParametros = pastadeDocumentos() +
                getNomeArquivodeParametros();
        return new File(nomeArquivodeParametros);
    }

    /**
     * Reads line by line, ending each line with the platform line separator, so the result ends
     * with one too.
     */
    private String carregarArquivodoInputStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String separadordeLinha = System.getProperty("line.separator");
        StringBuffer conteudo = new StringBuffer();
        String result = null;

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                conteudo.append(line + separadordeLinha);
                // Stops at more than 131072 characters (128 * 1024); the thrown IOException is
                // caught below, so oversized input returns null just like a read error.
                if (conteudo.length() > 128 * 1024) throw new IOException("file is too big");
            }
            result = conteudo.toString();
        } catch (IOException e) {
            Log.e(TAG, "carregarArquivodoInputStream: can't open file!");
        } finally {
            // Both the stream and its reader are closed whether reading succeeded or not.
            FileUtilities.safeClose(inputStream);
            FileUtilities.safeClose(reader);
        }

        return result;
    }

    public String carregarArquivodosRecursos(int id) {
        Resources resources = getContext().getResources();
        InputStream is = resources.openRawResource(id);

        return carregarArquivodoInputStream(is);
    }

    public String carregarArquivo(File arquivo) {

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(arquivo);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "carregarArquivo: file not found!");
            // A missing file is logged and gives null, the same result callers see for unreadable
            // or oversized files.
            return null;
        }

        return carregarArquivodoInputStream(inputStream);
    }

    public String obterVersaodoArquivo(String codigo){
        return obterPreferenciaString(CHAVE_VERSAO_ARQUIVO + codigo);
    }

    public String obterNovaVersaodoArquivo(String codigo){
        return obterPreferenciaString(CHAVE_NOVA_VERSAO_ARQUIVO + codigo);
    }

    public String obterDataLimitedoArquivo(String codigo){
        return obterPreferenciaString(CHAVE_DATA_LIMITE_ARQUIVO + codigo);
    }

    public String obterUrldoArquivo(String codigo){
        return obterPreferenciaString(CHAVE_URL_ARQUIVO + codigo);
    }

    private void guardarVersaodoArquivo(String codigo, String versao){
        guardarPreferencia(CHAVE_VERSAO_ARQUIVO + codigo, versao);
    }

    /**
     * Call after the pending version has been downloaded: the version saved by
     * guardarProximaVersaodoArquivo becomes the current one.
     */
    public void arquivoVersionadoBaixado(String codigo) {
        String ultimaVersao = obterNovaVersaodoArquivo(codigo);
        guardarVersaodoArquivo(codigo, ultimaVersao);
    }

    /**
     * Records the pending version, its deadline and its URL; the current version stays unchanged
     * until arquivoVersionadoBaixado.
     */
    public void guardarProximaVersaodoArquivo(String codigo, String versao, String dataLimite, String url) {
        guardarPreferencia(CHAVE_NOVA_VERSAO_ARQUIVO + codigo, versao);
        guardarPreferencia(CHAVE_DATA_LIMITE_ARQUIVO + codigo, dataLimite);
        guardarPreferencia(CHAVE_URL_ARQUIVO + codigo, url);
    }

    public boolean existeNovaVersaodoArquivo(String codigo) {

        String versaoAtual = obterVersaodoArquivo(codigo);
        String novaVersao = obterNovaVersaodoArquivo(codigo);

        Log.v(TAG, "chave do arquivo: " + codigo);
        Log.v(TAG, "versao atual: " + versaoAtual);
        Log.v(TAG, "nova versao: " + novaVersao);

        // True when no current version is stored, or when a pending version exists and differs;
        // current "3" with pending "4" gives true, while current "3" with no pending version gives
        // false.
        return
                versaoAtual == null ||
                (novaVersao != null && !versaoAtual.equals(novaVersao));
    }

    public boolean deveVerificarVersaodosArquivos(String restricao){

        // Formatted as dd/MM/yyyy, so the check happens at most once per calendar day, not once
        // every 24 hours.
        String dataHoje = DateUtilities.stringFromDate(new Date(), "dd/MM/yyyy");

        // The key is the restriction, "_" and the base key; this method only reads it and nothing
        // here writes it.
        String dataUltimaVerificacao = obterPreferenciaString(restricao + '_' + CHAVE_ULTIMA_VERIFICACAO_VERSAO_ARQUIVOS);

        boolean deveVerificar = dataUltimaVerificacao == null || !dataUltimaVerificacao.equals(dataHoje);

        // Even when a check is due, it is skipped while AppServices reports no internet.
        return deveVerificar && AppServices.getInstance().internetAtiva();
    }

    // Métodos para Manipulação dos Parâmetros do Aplicativo

    private boolean carregarNovosParametros() {
        ParametroAtualizacao parametroAtualizacao = null;
        Map parametros = null;
        File arquivodeParametros = arquivodeParametros();
        // A missing, unreadable or oversized file gives null, and parsing is skipped.
        String conteudoArquivo = carregarArquivo(arquivodeParametros);

        if (conteudoArquivo != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Jackson turns JSON objects into LinkedHashMap instances, which the casts below
                // rely on.
                parametros = mapper.readValue(conteudoArquivo, Map.class);
            } catch (IOException e) {
                Log.e(TAG, "carregarNovosParametros: parâmetros inválidos");
            }
        }

        if (parametros != null) {
            try {
                // Expected shape: {"android": {"<context>": {"ultima_versao", "url", "novidades",
                // optional "<tag>": {...}}}}, where the context name comes from contexto() in
                // lower case.
                LinkedHashMap<String, Object> plataforma = (LinkedHashMap<String, Object>) parametros.get("android");
                String nomeContexto = contexto().toLowerCase(Locale.US);

                // TODO: tratar erro de não encontrar contexto

                LinkedHashMap<String, Object> contexto = (LinkedHashMap<String, Object>) plataforma.get(nomeContexto);
                // When tagAplicativo names a block inside the context block, that block replaces
                // it entirely, so its three keys must all be present.
                if (contexto != null && tagAplicativo != null) {
                    LinkedHashMap<String, Object> tag = (LinkedHashMap<String, Object>) contexto.get(tagAplicativo);
                    if (tag != null)
                        contexto = tag;
                }

                // Defaults used when the context block is missing, so the update check then
                // compares against "0.0".
                String ultimaVersao = "0.0", url = "", novidades = "";

                if (contexto != null) {
                    ultimaVersao = contexto.get("ultima_versao").toString();
                    url = contexto.get("url").toString();
                    novidades = contexto.get("novidades").toString();
                }

                parametroAtualizacao = new ParametroAtualizacao(ultimaVersao, url, novidades);
                setParametroNovaAtualizacao(parametroAtualizacao);
            } catch (Exception e) {
                Log.e(TAG, "carregarNovosParametros: can't load parameters!");
            }
        }

        // True only when a ParametroAtualizacao was built and cached.
        return parametroAtualizacao != null;
    }

    private void carregarParametros() {
        // Loads only while nothing is cached; a failed load leaves the field null, so the next
        // call tries again.
        if (parametroNovaAtualizacao == null) {
            // TODO: carregar novos parâmetros se houver rede e se passou tempo suficiente desde a última tentativa
            carregarNovosParametros();
        }
    }

    public String versaodoAplicativo() {
        // Returned when the package info cannot be found.
        String versionName = "0.0";

        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "versaodoAplicativo: pacote inválido!");
        }

        return versionName;
    }

    public boolean deveAtualizarAplicativo() {
        carregarParametros();

        // Versions are compared part by part as whole numbers: "2.10" ranks above "2.9", and
        // "1.2.3" above "1.2".
        String versaoAtual = versaodoAplicativo();
        // With no parameters loaded, the installed version is compared with itself, giving 0 and
        // therefore no update.
        String novaVersao = parametroNovaAtualizacao == null ? versaodoAplicativo() : parametroNovaAtualizacao.getUltimaVersao();

        Log.v(TAG, "Verificando se deve atualizar o aplicativo");
        Log.v(TAG, "versao atual: " + versaoAtual);
        Log.v(TAG, "nova versao: " + novaVersao);

        return compararVersoes(versaoAtual, novaVersao) < 0;
    }

    /**
     * Returns negative, zero or positive like a Comparator: "2.10" against "2.9" compares 2 with
     * 2, then 10 with 9, giving a positive result. A missing part counts as 0, so "1.2" equals
     * "1.2.0". The loop stops at the first part that differs. A part that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int compararVersoes(String versao, String outraVersao) {
        String[] partes = versao.trim().split("\\."), outrasPartes = outraVersao.trim().split("\\.");
        int diferenca = 0;
        for (int i = 0; diferenca == 0 && i < Math.max(partes.length, outrasPartes.length); i++) {
            diferenca = Integer.compare(i < partes.length ? Integer.parseInt(partes[i]) : 0,
                    i < outrasPartes.length ? Integer.parseInt(outrasPartes[i]) : 0);
        }
        return diferenca;
    }

    public String getPageRootPath() {
        return "file:///android_asset/www/index_android.html";
    }

    public String getModulodoAplicativo() {
        // Null when no app variant has been set.
        return aplicativo == Aplicativo.AplicativoBeneficiario ? "mobile.beneficiario" :
                aplicativo == Aplicativo.AplicativoCorretor ?  "mobile.corretor" :
                aplicativo == Aplicativo.AplicativoMedico ?  "mobile.medico" :
                null;
    }

    public String getNomeArquivodeParametros() {
        // This name is appended to pastadeDocumentos by arquivodeParametros; the beneficiary
        // variant uses the plural "beneficiarios", unlike its module name.
        return aplicativo == Aplicativo.AplicativoBeneficiario ? "mobile.beneficiarios.parametros.cordova" :
                aplicativo == Aplicativo.AplicativoCorretor ?  "mobile.corretor.parametros.cordova" :
                aplicativo == Aplicativo.AplicativoMedico ?  "mobile.medico.parametros.cordova" :
                        null;
    }

}
