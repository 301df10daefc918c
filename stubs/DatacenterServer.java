/*
 * Stand-in for the datacenter server that the interaction applet comes from. The real server
 * commands other machines and is not rebuilt: this one serves what the applet reads from its code
 * base and answers its interaction requests with what they asked for, commanding nothing.
 *
 * Run it from the project's root, after the build:  java stubs/DatacenterServer.java [port]
 * It listens on localhost, port 8080 unless given another, and serves
 *   /interaction.jnlp         the applet, for IcedTea-Web's javaws
 *   /interaction-applet.jar   the jar that pom.xml builds into target/
 *   /datacenter.txt           the sample data file beside this one
 *   /images/<name>.gif        one blank placeholder icon, whatever the name
 *   /interaction              view pages, device operations and batches of new links
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DatacenterServer implements HttpHandler {

	static final String PANELS = "Devices;Ports;Vlans;Network";

	private int port;
	private int requests = 0;
	private byte[] icon = null;

	DatacenterServer(int port) throws Exception {
		this.port = port;
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0xe0e0e0));
		g.fillRect(0, 0, 16, 16);
		g.setColor(Color.gray);
		g.drawRect(0, 0, 15, 15);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		icon = out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new DatacenterServer(port));
		server.start();
		System.out.println("Datacenter server stand-in listening on http://localhost:" + port + "/");
	}

	public synchronized void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();

			if (path.equals("/interaction.jnlp"))
				send(exchange, 200, "application/x-java-jnlp-file", jnlp().getBytes("UTF-8"));
			else if (path.equals("/interaction-applet.jar"))
				send(exchange, 200, "application/java-archive", Files.readAllBytes(new File("target/interaction-applet.jar").toPath()));
			else if (path.equals("/datacenter.txt"))
				send(exchange, 200, "text/plain", Files.readAllBytes(new File("stubs/datacenter.txt").toPath()));
			else if (path.startsWith("/images/") && path.endsWith(".gif"))
				send(exchange, 200, "image/gif", icon);
			else if (path.equals("/interaction"))
				interact(exchange);
			else
				send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	String jnlp() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<jnlp spec=\"1.0+\" codebase=\"http://localhost:" + port + "/\">\n" +
			"  <information><title>Datacenter Interaction</title><vendor>Datacenter server stand-in</vendor></information>\n" +
			"  <resources><j2se version=\"1.4+\"/><jar href=\"interaction-applet.jar\" main=\"true\"/></resources>\n" +
			"  <applet-desc name=\"Datacenter Interaction\" main-class=\"com.quasavio.kanaha.webui.applet.interaction.InteractionApplet\" width=\"900\" height=\"560\">\n" +
			"    <param name=\"data\" value=\"datacenter.txt\"/>\n" +
			"    <param name=\"images\" value=\"images/\"/>\n" +
			"    <param name=\"interaction\" value=\"interaction\"/>\n" +
			"    <param name=\"panels\" value=\"" + PANELS + "\"/>\n" +
			"  </applet-desc>\n" +
			"</jnlp>\n";
	}

	/**
	 * Answers view with a page, interaction and batch with plain text numbered #N, and anything
	 * else with 400.
	 */
	void interact(HttpExchange exchange) throws Exception {
		TreeMap params = new TreeMap();
		String query = exchange.getRequestURI().getQuery();
		StringTokenizer st = new StringTokenizer(query == null ? "" : query, "&");

		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			int index = s.indexOf('=');
			params.put(index < 0 ? s : s.substring(0, index), index < 0 ? "" : s.substring(index + 1));
		}

		String action = (String)params.remove("actionId");
		String nodeId = (String)params.remove("nodeId");
		StringBuffer sb = new StringBuffer();

		if ("view".equals(action)) {
			sb.append("<html><head><title>").append(nodeId).append("</title></head><body><h1>Node ").append(nodeId)
				.append("</h1><p>View: ").append(params.containsKey("view") ? params.get("view") : "default").append("</p></body></html>\n");
			send(exchange, 200, "text/html", sb.toString().getBytes("UTF-8"));
		} else if ("interaction".equals(action)) {
			sb.append("Request #").append(++requests).append(": ").append(params.remove("logicalOperation"))
				.append(" on node ").append(nodeId).append('\n');

			if (!params.isEmpty())
				sb.append("Parameters: ").append(params).append('\n');

			send(exchange, 200, "text/plain", sb.toString().getBytes("UTF-8"));
		} else if ("batch".equals(action)) {
			for (int k = 0; params.containsKey("from" + k); k++)
				sb.append("Request #").append(++requests).append(": link from ").append(params.get("from" + k))
					.append(" to ").append(params.get("to" + k)).append('\n');

			send(exchange, 200, "text/plain", sb.toString().getBytes("UTF-8"));
		} else {
			send(exchange, 400, "text/plain", ("Unknown action " + action + "\n").getBytes("UTF-8"));
		}
	}

	void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);

		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}

		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
