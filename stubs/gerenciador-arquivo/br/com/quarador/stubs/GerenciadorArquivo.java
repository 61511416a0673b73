/*
 * Stand-in for the operator's file-manager service, which cannot be reached from here: a small
 * HTTP server that serves the files of a folder, with only what ObterVersoesArquivosAsyncTask and
 * BaixarArquivoVersionadoAsyncTask call.
 *   GET .../portal/{restricao}/servicos/gerenciador-arquivo/arquivos/{modulo}
 *       the versions of the files in FOLDER/{modulo}/ (a file's version is its last-modified time)
 *   GET .../portal/{restricao}/servicos/gerenciador-arquivo/arquivos/{modulo}/{codigo}
 *       the bytes of FOLDER/{modulo}/{codigo}
 * Anything else is 404. Run: java GerenciadorArquivo.java FOLDER PORT
 */
package br.com.quarador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GerenciadorArquivo implements HttpHandler {

	private static final Pattern CAMINHO = Pattern.compile("/portal/[^/]+/servicos/gerenciador-arquivo/arquivos/([^/]+)(?:/([^/]+))?");
	private static final String DATA_SEM_LIMITE_DO_ARQUIVO = "01/01/9999 12:00:00";

	private final File pasta;

	public GerenciadorArquivo(File pasta) {
		this.pasta = pasta;
	}

	public static void main(String[] args) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		servidor.createContext("/", new GerenciadorArquivo(new File(args[0])));
		servidor.start();
		System.out.println("Gerenciador de arquivos em 127.0.0.1:" + args[1] + ", servindo " + args[0]);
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
			String base = "http://" + troca.getRequestHeaders().getFirst("Host") + troca.getRequestURI().getPath() + "/";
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
