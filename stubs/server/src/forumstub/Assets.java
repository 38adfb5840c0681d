// Stands in for the ad service ("ads.example/JS/ad/mobileBigBanner.json": the seed's ads keyed
// "Android_<COUNTRY>_" and "Android__", each {pic, link, position, schedule}, as MobileBannerView
// reads them) and for the plain image hosts: avatars, board images, thumbnails, emotion GIFs,
// ad pictures and YouTube thumbnails answer with small generated placeholder images; uploaded
// pictures ("/truth/...") answer with the bytes the app uploaded.
package forumstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Assets {

	private final Store st;
	private final Map<String, byte[]> cache = new HashMap<>();

	Assets(Store store) {
		this.st = store;
	}

	Object ads() {
		return st.ads;
	}

	/** The Content-Type of an image path ("image/png", "image/jpeg", "image/gif"), or null. */
	static String imageType(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".gif")) return "image/gif";
		return null;
	}

	byte[] image(String host, String path) throws IOException {
		if (path.startsWith("/truth/")) {
			String url = Store.IMG + path.replace("_s.jpg", ".jpg");
			Map<String, Object> u = Store.first(st.uploads, x -> url.equals(Store.s(x, "url")));
			return u == null ? null : (byte[]) u.get("bytes");
		}
		String key = host + path;
		byte[] b = cache.get(key);
		if (b == null) {
			b = placeholder(key, path);
			cache.put(key, b);
		}
		return b;
	}

	/** A plain picture: a colour drawn from the path, with a lighter band, sized by the kind of image. */
	private static byte[] placeholder(String key, String path) throws IOException {
		int w = 320, h = 240;
		if (path.startsWith("/avatar/") || path.startsWith("/board/")) w = h = 96;
		else if (path.startsWith("/editor/emotion/")) w = h = 32;
		else if (path.startsWith("/ad/")) { w = 640; h = 100; }
		Color c = Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter());
		g.fillRect(w / 4, h / 3, w / 2, h / 3);
		g.dispose();
		String type = imageType(path);
		String format = "image/png".equals(type) ? "png" : "image/gif".equals(type) ? "gif" : "jpg";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, format, out)) throw new IOException("no writer for " + format);
		return out.toByteArray();
	}
}
