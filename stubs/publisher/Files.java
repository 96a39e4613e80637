// Stands in for the publisher's file store: generates the images, zips, sounds, videos, page texts and text items the web service stand-in serves.
package publisher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Files under /files/, made on first request and kept. Images: name[-WxH][_BIG|_NORMAL|_THUMB].png|jpg,
 * a colour per name and the name's last number drawn on it. Page texts and text items:
 * &lt;cd&gt;/&lt;ed&gt;/&lt;pageid&gt;.txt|xml.
 */
class Files {
	static final int PAGE_W = 600, PAGE_H = 800;
	private static final Pattern SIZE = Pattern.compile("(.*?)(?:-(\\d+)x(\\d+))?(?:_(BIG|NORMAL|THUMB))?");
	private static final Pattern PAGE_FILE = Pattern.compile("([A-Z]+)/(\\d+)/(\\d+)\\.(txt|xml)");
	// 3x5 digits, one row of three bits per digit of the number
	private static final int[] DIGITS = {75557, 26227, 71747, 71717, 55711, 74717, 74757, 71111, 75757, 75717};
	private static final String[][] WORDS = {{"economia", "mercado", "inflação"}, {"futebol", "campeonato", "estádio"}};

	private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

	Files() {
		System.setProperty("java.awt.headless", "true");
	}

	static String type(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String[] types = {"png", "image/png", "jpg", "image/jpeg", "zip", "application/zip", "wav", "audio/wav", "mp4", "video/mp4",
			"txt", "text/plain; charset=ISO-8859-1", "xml", "text/xml; charset=UTF-8"};
		for (int i = 0; i < types.length; i += 2) {
			if (types[i].equals(ext)) {
				return types[i + 1];
			}
		}
		return "application/octet-stream";
	}

	byte[] get(String path) throws IOException {
		byte[] body = cache.get(path);
		if (body == null) {
			body = make(path);
			if (body != null) {
				cache.put(path, body);
			}
		}
		return body;
	}

	private byte[] make(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 1 || path.contains("..")) {
			return null;
		}
		String ext = name.substring(dot + 1);
		String stem = name.substring(0, dot);
		if (ext.equals("png") || ext.equals("jpg")) {
			Matcher m = SIZE.matcher(stem);
			m.matches();
			int w = 300, h = 400;
			if (m.group(4) != null) {
				int div = m.group(4).equals("BIG") ? 1 : m.group(4).equals("NORMAL") ? 2 : 10;
				w = PAGE_W / div;
				h = PAGE_H / div;
			} else if (m.group(2) != null) {
				w = Math.min(2000, Integer.parseInt(m.group(2)));
				h = Math.min(2000, Integer.parseInt(m.group(3)));
			}
			return image(path.substring(0, path.lastIndexOf('/') + 1) + m.group(1), w, h, ext);
		}
		if (ext.equals("zip")) {
			return stem.equals("theme") ? zip("fundo.jpg", image("fundo", 600, 800, "jpg"), "fundo-land.jpg", image("fundo-land", 800, 600, "jpg"),
					"logo.png", image("logo", 240, 80, "png"), "publish_default.png", image("publish_default", 300, 400, "png"))
					: zip("index.htm", WebService.page(stem, "<img src='img/foto.png' width='100%'/><p>Conteúdo interativo: economia.</p>")
							.getBytes(StandardCharsets.UTF_8), "img/foto.png", image(path, 400, 300, "png"));
		}
		if (ext.equals("wav")) {
			return wav();
		}
		if (ext.equals("mp4")) {
			return "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);
		}
		Matcher m = PAGE_FILE.matcher(path);
		if (!m.matches() || WebService.pub(m.group(1)) == null) {
			return null;
		}
		int pageId = Integer.parseInt(m.group(3));
		int number = pageId % 10;
		String[] words = WORDS[(number + 1) % 2];
		if (m.group(4).equals("txt")) {
			return (WebService.pub(m.group(1))[1] + ", edição " + m.group(2) + ", página " + number + ".\r\n"
					+ "Notícias de " + words[0] + ": " + words[1] + " e " + words[2] + " em destaque.\r\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		StringBuilder sb = new StringBuilder(WebService.XML + "<textitens>\n");
		for (int i = 0; i < words.length; i++) {
			int x = 60 + 170 * i, y = 200 + 60 * i;
			WebService.tag(sb, "textitem", "x", x, "y", y, "width", 150, "height", 40, "px", x * 100 / PAGE_W, "py", y * 100 / PAGE_H,
					"pagew", PAGE_W, "pageh", PAGE_H, "text", words[i]);
		}
		return sb.append("</textitens>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A w x h image in the colour of key, with the last number of key drawn in the middle. */
	static byte[] image(String key, int w, int h, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((key.hashCode() & 0x7fffffff) % 360 / 360f, 0.45f, 0.95f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.DARK_GRAY);
		int border = Math.max(1, Math.min(w, h) / 60);
		g.fillRect(0, 0, w, border);
		g.fillRect(0, h - border, w, border);
		g.fillRect(0, 0, border, h);
		g.fillRect(w - border, 0, border, h);
		Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(key.substring(key.lastIndexOf('/') + 1));
		if (m.find()) {
			String number = m.group(1);
			int cell = Math.max(1, Math.min(w / (number.length() * 4 + 1), h / 7));
			int left = (w - cell * (number.length() * 4 - 1)) / 2, top = (h - cell * 5) / 2;
			for (int d = 0; d < number.length(); d++) {
				int bits = DIGITS[number.charAt(d) - '0'];
				for (int row = 4; row >= 0; row--, bits /= 10) {
					int pattern = bits % 10;
					for (int col = 0; col < 3; col++) {
						if ((pattern & (4 >> col)) != 0) {
							g.fillRect(left + (d * 4 + col) * cell, top + row * cell, cell, cell);
						}
					}
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("jpg") ? "jpeg" : "png", out);
		return out.toByteArray();
	}

	static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			zip.write((byte[]) entries[i + 1]);
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	/** Half a second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
	static byte[] wav() {
		int n = 4000;
		byte[] b = new byte[44 + n];
		String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
		int[] at = {0, 8, 12, 36};
		for (int t = 0; t < 4; t++) {
			System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
		}
		int[][] ints = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
		for (int[] v : ints) {
			for (int k = 0; k < v[2]; k++) {
				b[v[0] + k] = (byte) (v[1] >> (8 * k));
			}
		}
		for (int i = 0; i < n; i++) {
			b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000));
		}
		return b;
	}
}
