/*
 * Stand-in for the operator's file-manager service, which cannot be reached from here: a small
 * HTTPS server that serves the files of a folder, with only what ObterVersoesArquivosAsyncTask and
 * BaixarArquivoVersionadoAsyncTask call. It answers as www.operadora.example, with a key that keytool
 * makes in KEYSTORE when it is missing, behind a CONNECT proxy on 127.0.0.1:PORT (the app's
 * https.proxyHost / https.proxyPort); a client trusts it through contextoTls(KEYSTORE).
 *   GET .../portal/{restricao}/servicos/gerenciador-arquivo/arquivos/{modulo}
 *       the versions of the files in FOLDER/{modulo}/ (a file's version is its last-modified time)
 *   GET .../portal/{restricao}/servicos/gerenciador-arquivo/arquivos/{modulo}/{codigo}
 *       the bytes of FOLDER/{modulo}/{codigo}
 * Anything else is 404. Run: java GerenciadorArquivo.java FOLDER PORT KEYSTORE
 */
package br.com.quarador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GerenciadorArquivo implements HttpHandler {

	private static final Pattern CAMINHO = Pattern.compile("/portal/[^/]+/servicos/gerenciador-arquivo/arquivos/([^/]+)(?:/([^/]+))?");
	private static final String DATA_SEM_LIMITE_DO_ARQUIVO = "01/01/9999 12:00:00";
	private static final String HOST = "www.operadora.example";
	private static final char[] SENHA = "gerenciador".toCharArray();

	private final File pasta;

	public GerenciadorArquivo(File pasta) {
		this.pasta = pasta;
	}

	public static void main(String[] args) throws Exception {
		servir(new GerenciadorArquivo(new File(args[0])), contextoTls(new File(args[2])), Integer.parseInt(args[1]));
		System.out.println("Gerenciador de arquivos em 127.0.0.1:" + args[1] + ", servindo " + args[0]);
	}

	/** A TLS context that holds the key of KEYSTORE, making it first when it is missing, and trusts it. */
	public static SSLContext contextoTls(File chaves) throws Exception {
		if (!chaves.exists()) {
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", chaves.getPath(), "-storepass", new String(SENHA), "-alias", "servico", "-keyalg", "RSA",
					"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650").inheritIO().start().waitFor();
		}
		KeyStore loja = KeyStore.getInstance("PKCS12");
		try (FileInputStream entrada = new FileInputStream(chaves)) {
			loja.load(entrada, SENHA);
		}
		KeyManagerFactory chavesTls = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		chavesTls.init(loja, SENHA);
		TrustManagerFactory confianca = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		confianca.init(loja);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(chavesTls.getKeyManagers(), confianca.getTrustManagers(), null);
		return tls;
	}

	/** Serves the handler over TLS behind a CONNECT proxy on 127.0.0.1:porta (0 picks a port); closing the proxy stops both. */
	public static ServerSocket servir(HttpHandler servico, SSLContext tls, int porta) throws IOException {
		HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
		servidor.createContext("/", servico);
		servidor.start();
		ServerSocket proxy = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket cliente = proxy.accept();
					new Thread(() -> tunel(cliente, servidor.getAddress())).start();
				}
			} catch (IOException e) {
				servidor.stop(0);
			}
		}).start();
		return proxy;
	}

	/** Answers the client's CONNECT, whatever its host, and joins it to the TLS server. */
	private static void tunel(Socket cliente, InetSocketAddress endereco) {
		try (cliente; Socket servidor = new Socket(endereco.getAddress(), endereco.getPort())) {
			// The client sends nothing past the request's empty line until it has the answer.
			BufferedReader pedido = new BufferedReader(new InputStreamReader(cliente.getInputStream(), StandardCharsets.US_ASCII));
			for (String linha = pedido.readLine(); linha != null && !linha.isEmpty(); linha = pedido.readLine()) { }
			cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread volta = new Thread(() -> copiar(servidor, cliente));
			volta.start();
			copiar(cliente, servidor);
			volta.join();
		} catch (IOException | InterruptedException e) {
			// The client or the server closed the tunnel.
		}
	}

	private static void copiar(Socket de, Socket para) {
		try {
			de.getInputStream().transferTo(para.getOutputStream());
			para.shutdownOutput();
		} catch (IOException e) {
			// The other side closed first.
		}
	}

	@Override
	public void handle(HttpExchange troca) throws IOException {
		Matcher m = CAMINHO.matcher(troca.getRequestURI().getPath());
		File modulo = m.matches() ? new File(pasta, m.group(1)) : null;
		File[] arquivos = modulo == null ? null : modulo.listFiles(File::isFile);
		byte[] corpo = null;

		if (arquivos != null && m.group(2) == null) {
			Arrays.sort(arquivos);
			StringBuilder json = new StringBuilder("{\"arquivos\":[");
			String base = "https://" + troca.getRequestHeaders().getFirst("Host") + troca.getRequestURI().getPath() + "/";
			for (File arquivo : arquivos) {
				String versao = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(arquivo.lastModified()));
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
					.append("{\"dadosArquivo\":{\"codigo\":").append(texto(arquivo.getName()))
					.append(",\"dataCriacao\":").append(texto(versao))
					.append(",\"dataLimite\":").append(texto(DATA_SEM_LIMITE_DO_ARQUIVO))
					.append("},\"download\":").append(texto(base + arquivo.getName())).append("}");
			}
			corpo = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
			troca.getResponseHeaders().set("Content-Type", "application/json");
		} else if (arquivos != null && new File(modulo, m.group(2)).isFile()) {
			corpo = Files.readAllBytes(new File(modulo, m.group(2)).toPath());
		}

		troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
		try (OutputStream saida = troca.getResponseBody()) {
			if (corpo != null) {
				saida.write(corpo);
			}
		}
	}

	private static String texto(String valor) {
		return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
