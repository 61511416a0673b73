/*
 * Singleton for the app's network tasks: it checks whether Android reports a connected network,
 * sends REST GET and POST requests through Spring's RestTemplate, and opens the configured update
 * page. Android context and the update URL come from the AppModel singleton, so it must be ready
 * before these methods run. Each request builds a new RestTemplate with the connect and read
 * timeouts below, sets an Accept header of the form application/<vendor>+json, and returns only
 * the decoded response body. The shorter GET overloads pass null for whatever they omit into the
 * four-argument version.
 */
package br.com.quarador.comum.singletons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

import lombok.Data;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Data
public class AppServices {

    protected static final String TAG = AppServices.class.getSimpleName();
    public static final String ACESSO_PUBLICO = "publico";

    public static final String URL_SITE_AMIL = "http://www.operadora-saude.example/";

    /**
     * Both timeouts are given in milliseconds to the request factory.
     */
    public static final int TIME_OUT_CONEXAO = 10000;     // 10 segundos
    public static final int TIME_OUT_LEITURA = 15000;     // 15 segundos

    private static AppServices instance;
    private AppServices() { }

    /**
     * Synchronized so two threads calling at once cannot each build their own instance.
     */
    public static synchronized AppServices getInstance(){
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    /**
     * Returns true when Android reports an active network that is connected, without contacting any
     * server; logs an error otherwise.
     */
    public boolean internetAtiva() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppModel.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean resultado = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        if (!resultado) {
            Log.e(TAG, "Não há conexão com a Internet.");
        }

        return resultado;
    }

    /**
     * Copies each entry with set, so a key already in cabecalhos has its value replaced, not added
     * to; a null map leaves the headers unchanged.
     */
    public void adicionarCabecalhosPadrao(HttpHeaders cabecalhos, Map<String, String> outrosCabecalhos){
        if (outrosCabecalhos != null) {
            for (String chave: outrosCabecalhos.keySet()) {
                cabecalhos.set(chave, outrosCabecalhos.get(chave));
            }
        }
    }

    /**
     * Builds a client with the fixed timeouts; a stalled server ends in an exception once a
     * timeout passes, rather than blocking the caller.
     */
    private RestTemplate criarObjetoRestTemplate() {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setConnectTimeout(TIME_OUT_CONEXAO);
        requestFactory.setReadTimeout(TIME_OUT_LEITURA);
        return new RestTemplate(requestFactory);
    }

    /**
     * Sends parametros as a form body and decodes the reply into classeRetorno; with the default
     * error handler a non-2xx status raises an exception instead of returning.
     */
    public <TipoRetorno> TipoRetorno executarPostRest(String url, String vendor, MultiValueMap<String, Object> parametros, Class<TipoRetorno> classeRetorno) throws HttpClientErrorException {
        Log.v(TAG, url);

        final HttpHeaders cabecalhos = new HttpHeaders();
        // For example, vendor "x.y" gives the Accept type application/x.y+json.
        cabecalhos.setAccept(Collections.singletonList(new MediaType("application", vendor + "+json")));

        cabecalhos.setContentType(new MediaType("application", "x-www-form-urlencoded"));

        // Passing null adds nothing, so a POST carries only Accept and Content-Type.
        adicionarCabecalhosPadrao(cabecalhos, null);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(parametros, cabecalhos);

        RestTemplate restTemplate = criarObjetoRestTemplate();
        ResponseEntity<TipoRetorno> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, classeRetorno);

        return responseEntity.getBody();
    }

    public <TipoRetorno> TipoRetorno executarGetRest(String url, String vendor, Map<String, String> outrosCabecalhos, Class<TipoRetorno> classeRetorno) throws HttpClientErrorException {
        Log.v(TAG, url);

        HttpHeaders cabecalhos = new HttpHeaders();
        // With a null vendor no Accept header is set here, and RestTemplate derives one from its
        // message converters.
        if (vendor != null) {
            MediaType vendorMediaType = new MediaType("application", vendor + "+json");
            cabecalhos.setAccept(Collections.singletonList(vendorMediaType));

            Log.v(TAG, vendorMediaType.getType() + "/" + vendorMediaType.getSubtype());
        }

        // Adicionar cabeçalhos padrão
        adicionarCabecalhosPadrao(cabecalhos, outrosCabecalhos);

        RestTemplate restTemplate = criarObjetoRestTemplate();
        // A GET sends no body; the entity carries only the headers.
        ResponseEntity<TipoRetorno> responseEntity = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<Object>(cabecalhos), classeRetorno);

        return responseEntity.getBody();
    }

    public <TipoRetorno> TipoRetorno executarGetRest(String url, String vendor, Class<TipoRetorno> classeRetorno) {
        return executarGetRest(url, vendor, null, classeRetorno);
    }

    public <TipoRetorno> TipoRetorno executarGetRest(String url, Class<TipoRetorno> classeRetorno) {
        return executarGetRest(url, null, null, classeRetorno);
    }

    /**
     * Tries the update URL from AppModel first and, if no app can handle it, falls back to the
     * Play Store web page for this package.
     */
    public void abrirLojadeAplicativos() {
        //Pegar o nome do pacote da aplicação
        String appName = AppModel.getInstance().getContext().getPackageName();
        try {
            //Abrir a URL de atualização configurada
            Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppModel.getInstance().getParametroNovaAtualizacao().getUrl()));
            // Required when starting an activity from a context that is not an Activity, which the
            // AppModel context may be.
            openStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            AppModel.getInstance().getContext().startActivity(openStoreIntent);
        } catch (ActivityNotFoundException ex) {
            //Abrir a página do aplicativo na Play Store pelo browser
            Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
            openStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppModel.getInstance().getContext().startActivity(openStoreIntent);
        }
    }


}
