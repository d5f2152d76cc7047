// Stub server standing in for the app's servers (store interfaces, user centre, analytics, Weibo):
// one port on 127.0.0.1 taking absolute-URI HTTP proxy requests and CONNECT (TLS, self-made certificate).
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The first start call builds one shared instance: it listens on a free loopback port and points
 * the JVM's HTTP and HTTPS proxy and trust-store properties at it, so the process's own HTTP
 * clients reach it instead of the network. Each accepted socket gets a daemon thread that reads
 * one request, unwraps CONNECT into TLS with a keytool-made certificate, passes method, URL,
 * headers and body to StubData, writes its reply and closes the connection, with any StubData
 * exception sent as a 500. Each requested URL is logged, and reset clears the logs and reloads
 * StubData; png and apk build generated images and aapt-packaged APKs.
 */
public class StubServer {
	private static final String PASS = "stubpass";
	private static StubServer running;

	private final ServerSocket server;
	private final SSLContext ssl;
	private final File dir;
	private final StubData data = new StubData(this);
	private final Map<String, byte[]> apks = new HashMap<String, byte[]>();
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
	final List<String> weibo = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized StubServer start() {
		if (running == null) {
			try {
				running = new StubServer();
			} catch (Exception e) {
				throw new IllegalStateException("stub server", e);
			}
		}
		return running;
	}

	private StubServer() throws Exception {
		// one key pair per JVM, shared by every class loader, since the default SSL context is cached
		String d = System.getProperty("stub.dir");
		dir = d != null ? new File(d) : Files.createTempDirectory("stub").toFile();
		File ks = new File(dir, "stub.p12"), ts = new File(dir, "trust.p12");
		if (!ts.exists()) {
			exec(System.getProperty("java.home") + "/bin/keytool", "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-alias", "stub", "-keyalg", "EC",
					"-dname", "CN=stub", "-ext", "SAN=dns:a.talrezo.com,dns:api.weibo.com", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", PASS, "-keypass", PASS);
			KeyStore t = KeyStore.getInstance("PKCS12");
			t.load(null, null);
			t.setCertificateEntry("stub", keys(ks).getCertificate("stub"));
			OutputStream out = new FileOutputStream(ts);
			t.store(out, PASS.toCharArray());
			out.close();
			System.setProperty("stub.dir", dir.getPath());
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					} catch (Exception e) {
					}
				}
			});
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys(ks), PASS.toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		String port = String.valueOf(server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", ts.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		Thread t = new Thread("stub-accept") {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						Thread c = new Thread("stub-conn") {
							@Override
							public void run() {
								serve(s);
							}
						};
						c.setDaemon(true);
						c.start();
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static KeyStore keys(File f) throws Exception {
		KeyStore k = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(f);
		k.load(in, PASS.toCharArray());
		in.close();
		return k;
	}

	private static void exec(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
	}

	public int port() {
		return server.getLocalPort();
	}

	public synchronized void reset() {
		data.load();
		requests.clear();
		uploads.clear();
		weibo.clear();
	}

	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public List<String> uploads() {
		return new ArrayList<String>(uploads);
	}

	public List<String> weiboStatuses() {
		return new ArrayList<String>(weibo);
	}

	public int clicks(int aid) {
		return data.clicks(aid);
	}

	public void setAppVersionCode(int v) {
		data.setAppVersionCode(v);
	}

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> h = headers(in);
			if (line[0].equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("UTF-8"));
				s.getOutputStream().flush();
				SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
				t.setUseClientMode(false);
				s = t;
				in = new BufferedInputStream(t.getInputStream());
				line = readLine(in).split(" ");
				h = headers(in);
				line[1] = "https://" + h.get("host") + line[1];
			}
			int len = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
			byte[] body = new byte[len];
			for (int n = 0, r; n < len && (r = in.read(body, n, len - n)) > 0; n += r);
			requests.add(line[1]);
			StubData.Reply r;
			try {
				r = data.answer(line[0], line[1], h, body);
			} catch (Exception e) {
				r = new StubData.Reply();
				r.code = 500;
				r.body = String.valueOf(e).getBytes("UTF-8");
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + (r.code < 300 ? " OK" : " Error") + "\r\n");
			head.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\n");
			if (r.range != null) head.append("Content-Range: ").append(r.range).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') b.write(c);
		}
		return b.toString("UTF-8");
	}

	private static Map<String, String> headers(InputStream in) throws Exception {
		Map<String, String> h = new HashMap<String, String>();
		for (String l; !(l = readLine(in)).isEmpty();) {
			int i = l.indexOf(':');
			if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
		}
		return h;
	}

	// a solid w x h PNG, its colour taken from the name
	static byte[] png(String name, int w, int h) throws Exception {
		int rgb = name.hashCode() & 0x7f7f7f | 0x808080;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws Exception {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(d);
		int32(out, d.length);
		out.write(t);
		out.write(d);
		int32(out, crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, long v) {
		out.write((int) (v >> 24));
		out.write((int) (v >> 16));
		out.write((int) (v >> 8));
		out.write((int) v);
	}

	// a tiny real APK of that package and version, built once with aapt (some KB of assets so ranges matter)
	byte[] apk(String pkg, int version) throws Exception {
		String key = pkg + "-" + version;
		synchronized (apks) {
			if (apks.containsKey(key)) return apks.get(key);
			File assets = new File(dir, "assets"), f = new File(dir, key + ".apk"), m = new File(dir, key + "/AndroidManifest.xml");
			if (assets.mkdirs()) {
				byte[] b = new byte[48 * 1024];
				new Random(7).nextBytes(b);
				Files.write(new File(assets, "data.bin").toPath(), b);
			}
			m.getParentFile().mkdirs();
			Files.write(m.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
					+ "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\"><uses-sdk android:minSdkVersion=\"14\"/><application android:label=\"" + pkg
					+ "\"><activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
					+ "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>").getBytes("UTF-8"));
			exec("aapt", "package", "-f", "-M", m.getPath(), "-A", assets.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", f.getPath());
			apks.put(key, Files.readAllBytes(f.toPath()));
			return apks.get(key);
		}
	}
}
