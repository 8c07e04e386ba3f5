/*
 * Keeps a catalog of KataGo network files and decides which file the engine should load from a
 * private weights directory. Files come from three sources: asset copies checked against the
 * catalog SHA-256, HTTP downloads for entries that have a URL, and user-imported files whose name
 * is persisted in SettingsStore. activeWeight picks a catalog entry by a fixed preference order,
 * and activeFile then puts it on disk, copying a bundled asset if needed, or falls back to the
 * custom file. Asset copies and downloads write to a temp file and rename it only after the size
 * and hash checks pass.
 */
package com.fenlalia.go;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * KataGo 神经网络权重（本地模型）管理：
 * - 目录：<files>/weights/
 * - 内置：assets/weights/ 中的权重，使用前拷贝到本地目录并做 SHA256 校验
 * - B15 / B10：未内置时可在线下载（GitHub Release 为主，代理镜像兜底）
 * - 自定义：用户导入的权重文件
 * 自定义文件名存于 SettingsStore（customWeight 键）。
 */
final class WeightManager {
	/**
	 * Catalog ids. byId and isKnownId match against these strings, so these are the values callers
	 * pass as pickedWeightId.
	 */
	static final String B10 = "b10c128";
	static final String B15 = "b15c192";
	static final String K1 = "kata1_31390976";
	static final String K2 = "kata1_33239552";
	static final String K3 = "kata1_17434112";
	static final String K4 = "kata1_28460288";
	static final String K5 = "kata1_37368064";
	static final String K6 = "kata1_73091584";
	static final String K7 = "kata1_122554112";
	static final String K8 = "kata1_175395328";
	static final String K9 = "kata1_83588096";
	static final String K12 = "kata1_146897408";
	static final String NEW2 = "kata1_45189632";
	static final String NEW3 = "kata1_56669696";

	/**
	 * Immutable catalog entry. bytes is the exact expected size, used both as the quick
	 * already-present test and as the completeness check after a download. An empty url marks an
	 * entry that can only come from assets.
	 */
	static final class Weight {
		final String id;
		final String label;
		final String fileName;
		final String url;
		final String sha256;
		final long bytes;
		Weight(String id, String label, String fileName, String url, String sha256, long bytes) {
			this.id = id; this.label = label; this.fileName = fileName;
			this.url = url; this.sha256 = sha256; this.bytes = bytes;
		}
	}

	/**
	 * Only B15 and B10 carry a URL, so these are the only entries download() will fetch.
	 */
	static final Weight B15_WEIGHT = new Weight(B15, "无垠棋海（远超人类）",
		"g170e-b15c192-s1672170752-d466197061.txt.gz",
		"https://github.com/lightvector/KataGo/releases/download/v1.3.2/g170e-b15c192-s1672170752-d466197061.txt.gz",
		"09456899f1b9155217f4ca059cf8a68f79b7eba22cf6b7c00ffb7f17ce067967",
		48_038_914L);

	static final Weight B10_WEIGHT = new Weight(B10, "天人合一（世界冠军）",
		"g170e-b10c128-s1141046784-d204142634.txt.gz",
		"https://github.com/lightvector/KataGo/releases/download/v1.3/g170e-b10c128-s1141046784-d204142634.txt.gz",
		"3d8a24697ba25fe4da39af4c2b6bd405907b0ad8295322f5a550fa2d8fe4a2f4",
		14_466_254L);

	static final Weight K3_WEIGHT = new Weight(K3, "初识棋盘（业余10k）",
		"kata1-b6c96-s17434112-d3038653.txt.gz", "",
		"5c9c52344befe2d57acf10b829cf699e999d7972cc00372c98bfe2b713253b4c", 4_978_626L);
	static final Weight K4_WEIGHT = new Weight(K4, "初窥堂奥（业余5k）",
		"kata1-b6c96-s28460288-d4388379.txt.gz", "",
		"cf9f3553e88ed9ac64ff462cf5317f29bf4b1044eb1e5f5a32f5d5641ea4233c", 4_974_541L);
	static final Weight K1_WEIGHT = new Weight(K1, "渐通棋理（业余3k）",
		"kata1-b6c96-s31390976-d4781382.txt.gz", "",
		"eccc8a5e0dd5032aaf20cc4c103b70effe263497c41eb58302a822dda8b667f5", 4_974_071L);
	static final Weight K2_WEIGHT = new Weight(K2, "渐入佳境（业余1k）",
		"kata1-b6c96-s33239552-d5016295.txt.gz", "",
		"f52168e69813815589ca0fcb0a574c0631e05d6ed6ffa5d4f77ae0cca060a99b", 4_974_090L);
	static final Weight K5_WEIGHT = new Weight(K5, "登堂入室（业余1d）",
		"kata1-b6c96-s37368064-d5536083.txt.gz", "",
		"d186af769250d8e522da34c1183ed715a1d5e98978be6e3b00acea11b688bdaf", 4_975_020L);
	static final Weight K6_WEIGHT = new Weight(K6, "厚势自成（业余4d）",
		"kata1-b6c96-s73091584-d10630987.txt.gz", "",
		"28243e6d4a3414db7c842713d5c53e83e1593b3d01095d2ca1e7c3f863a6f378", 4_974_569L);
	static final Weight K9_WEIGHT = new Weight(K9, "炉火纯青（业余5d）",
		"kata1-b6c96-s83588096-d12203675.txt.gz", "",
		"2254f2f4ea83efe3175af3d50556c3e33367d20ba185b895a153f3ae0078153d", 4_973_248L);
	static final Weight K7_WEIGHT = new Weight(K7, "登峰造极（业余6d）",
		"kata1-b6c96-s122554112-d18283013.txt.gz", "",
		"dc20b5092ce9a2358f631a684319b54986b11946eccc349e0ca7f778013c1b25", 4_970_402L);
	static final Weight K8_WEIGHT = new Weight(K8, "入神坐照（业余强豪）",
		"kata1-b6c96-s175395328-d26788732.txt.gz", "",
		"48d6754de3c4754f95bf6a5ca40957a49e5e915aaaeede133a17b9ccf8fa5fcb", 4_967_720L);
	static final Weight K12_WEIGHT = new Weight(K12, "出神入化（职业棋手）",
		"kata1-b10c128-s146897408-d54258564.txt.gz", "",
		"af94ec4a0551a3d11236c33c22667edac1deada29d448e43d824329e8db89394", 14_480_443L);
	static final Weight NEW2_WEIGHT = new Weight(NEW2, "棋形初成（业余2d）",
		"kata1-b6c96-s45189632-d6589032.txt.gz", "",
		"C9D12819D6BF3EFD78EC4478DCCB264084D2EA2934AC6537876C1A5303C9F22A", 4_975_563L);
	static final Weight NEW3_WEIGHT = new Weight(NEW3, "中盘见势（业余3d）",
		"kata1-b6c96-s56669696-d8173106.txt.gz", "",
		"47FE687902715415F3A041D7487A21B9354A0B683525CAAB53C4CEA76180EFCB", 4_973_731L);

	/** 全部预置权重：由弱到强 */
	static final Weight[] ALL = {
		K3_WEIGHT, K4_WEIGHT, K1_WEIGHT, K2_WEIGHT, K5_WEIGHT,
		NEW2_WEIGHT, NEW3_WEIGHT, K6_WEIGHT, K9_WEIGHT, K7_WEIGHT, K8_WEIGHT, K12_WEIGHT,
		B10_WEIGHT, B15_WEIGHT
	};

	/**
	 * Callbacks from download(), invoked on whatever thread called download(); total may be
	 * refined from the server's Content-Length.
	 */
	interface Listener {
		void onProgress(String id, long done, long total);
		void onDone(String id, File file);
		void onError(String id, String msg);
	}

	private final Context context;
	/**
	 * Private <files>/weights directory holding the finished files as well as the .bundle and
	 * .part temp files.
	 */
	private final File dir;
	/**
	 * In-memory copy of the persisted custom file name; setCustomName keeps the two in step.
	 */
	private String customName;
	/**
	 * Volatile because cancel() is called from another thread while download() loops. download()
	 * clears it on entry, so a cancel only stops a run that is already in progress.
	 */
	private volatile boolean cancelled;

	WeightManager(Context context) {
		this.context = context.getApplicationContext();
		dir = new File(this.context.getFilesDir(), "weights");
		if (!dir.exists()) dir.mkdirs();
		customName = new SettingsStore(this.context).customWeight();
	}

	/**
	 * A null or unknown id falls back to B10 rather than null, which is why activeWeight checks
	 * isKnownId first to tell a real pick from this default.
	 */
	static Weight byId(String id) {
		if (id != null) {
			for (Weight weight : ALL) if (weight.id.equals(id)) return weight;
		}
		return B10_WEIGHT;
	}

	/** 是否为已知的预置权重 id */
	static boolean isKnownId(String id) {
		if (id == null) return false;
		for (Weight weight : ALL) if (weight.id.equals(id)) return true;
		return false;
	}

	static Weight byFileName(String name) {
		if (name != null) {
			for (Weight weight : ALL) if (weight.fileName.equals(name)) return weight;
		}
		return null;
	}

	File fileFor(Weight weight) {
		return new File(dir, weight.fileName);
	}

	/**
	 * Size-only check: a file of the right length counts as present without being rehashed.
	 */
	boolean isDownloaded(Weight weight) {
		File file = fileFor(weight);
		return file.isFile() && file.length() == weight.bytes;
	}

	/**
	 * Tries the path as given, then with backslashes. If both fail, the first exception is
	 * rethrown, so the caller sees the error for the original path.
	 */
	private InputStream openAsset(String path) throws IOException {
		try {
			return context.getAssets().open(path);
		}
		catch (IOException primary) {
			// 兼容以反斜杠作为路径分隔符打包的资源
			if (path.indexOf('/') >= 0) {
				try {
					return context.getAssets().open(path.replace('/', '\\'));
				}
				catch (IOException ignored) {}
			}
			throw primary;
		}
	}

	boolean isBundled(Weight weight) {
		// Presence test only: success or failure of the open decides, and nothing is read.
		try (InputStream ignored = openAsset("weights/" + weight.fileName)) {
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	boolean isAvailable(Weight weight) {
		return isDownloaded(weight) || isBundled(weight);
	}

	/**
	 * 将 assets/weights/* 中的内置权重落地到本地目录。
	 * 已存在且尺寸匹配则跳过；落地时强制 SHA256 校验，失败即中止避免损坏权重。
	 */
	synchronized void ensureBundled() throws Exception {
		for (Weight weight : ALL) ensureBundledOne(weight);
	}

	/**
	 * Copies one bundled asset into dir. It skips when the asset is absent or the target already
	 * has the expected size. Otherwise it streams into a .bundle temp file while hashing the same
	 * bytes, so the asset is read only once.
	 */
	synchronized void ensureBundledOne(Weight weight) throws Exception {
		if (!isBundled(weight)) return;
		File target = fileFor(weight);
		if (target.isFile() && target.length() == weight.bytes) return;
		// A separate temp name keeps a half-written copy from ever sitting at the target name.
		File tmp = new File(dir, weight.fileName + ".bundle");
		if (tmp.exists()) tmp.delete();
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = openAsset("weights/" + weight.fileName);
		     OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 65536)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				digest.update(buf, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		// Builds lower-case hex: x & 0xff turns a signed byte such as -1 into 255, which prints as
		// ff, and 5 prints as 05.
		for (byte x : digest.digest()) sb.append(String.format(Locale.US, "%02x", x & 0xff));
		String actual = sb.toString();
		// The compare ignores case because some catalog hashes, such as those of NEW2 and NEW3,
		// are upper-case.
		if (!weight.sha256.equalsIgnoreCase(actual)) {
			tmp.delete();
			throw new IOException("内置权重校验失败：" + weight.fileName);
		}
		// The old target is deleted before the rename; if renaming still fails, the copy is
		// reported as an error.
		if (target.exists()) target.delete();
		if (!tmp.renameTo(target)) throw new IOException("无法保存内置权重");
	}

	/**
	 * Returns the imported file only when a name is set and the file exists and is non-empty;
	 * otherwise it returns null, which callers treat as no custom weight.
	 */
	File customFile() {
		if (customName == null || customName.length() == 0) return null;
		File file = new File(dir, customName);
		return file.isFile() && file.length() > 0 ? file : null;
	}

	void setCustomName(String name) {
		customName = name;
		new SettingsStore(context).setCustomWeight(name);
	}

	/**
	 * 当前应使用的预置权重（高级模式且有自定义文件时返回 null）：
	 *   用户手选 > （preferB10 时）b10 > b15 > b10 > 其余可用权重。
	 */
	Weight activeWeight(boolean preferB10, boolean advanced, String pickedWeightId) {
		// Order: the custom file in advanced mode (null here, so the caller uses customFile), then
		// a known and available pick, then B10 if preferred, then B15, then B10, then the first
		// available entry of ALL, which runs from weakest to strongest. Example: unknown pick,
		// preferB10 false, only K3 bundled; B15 and B10 both fail, so the scan returns K3_WEIGHT.
		if (advanced && customFile() != null) return null;
		Weight picked = isKnownId(pickedWeightId) ? byId(pickedWeightId) : null;
		if (picked != null && isAvailable(picked)) return picked;
		if (preferB10 && isAvailable(B10_WEIGHT)) return B10_WEIGHT;
		if (isAvailable(B15_WEIGHT)) return B15_WEIGHT;
		if (isAvailable(B10_WEIGHT)) return B10_WEIGHT;
		for (Weight w : ALL) if (isAvailable(w)) return w;
		return null;
	}

	/** 当前应使用的权重文件（自定义 > 预置权重 > 自定义兜底） */
	File activeFile(boolean preferB10, boolean advanced, String pickedWeightId) {
		if (advanced && customFile() != null) return customFile();
		// advanced is passed as false because the custom case was handled above. A non-advanced
		// caller still reaches customFile() at the end as a last resort.
		Weight weight = activeWeight(preferB10, false, pickedWeightId);
		if (weight != null) {
			// Copies the bundled asset on demand. A failed copy is swallowed, and the size check
			// below decides whether the file is usable.
			try { ensureBundledOne(weight); } catch (Exception ignored) {}
			File file = fileFor(weight);
			if (file.isFile() && file.length() == weight.bytes) return file;
		}
		return customFile();
	}

	/** 当前使用权重的展示标签 */
	String activeLabel(boolean preferB10, boolean advanced, String pickedWeightId) {
		// Mirrors the choice made by activeFile without copying anything, so the label can name a
		// bundled weight that is not yet in dir.
		if (advanced && customFile() != null) return customFile().getName();
		Weight weight = activeWeight(preferB10, false, pickedWeightId);
		if (weight != null) return weight.label;
		File file = customFile();
		return file != null ? file.getName() : "未下载权重";
	}

	void cancel() {
		cancelled = true;
	}

	/** 下载预置权重（GitHub 源 → 代理镜像兜底；断点续传 + SHA256 校验） */
	void download(final Weight weight, final Listener listener) {
		// Blocks the calling thread for the whole transfer. It returns at once through onDone when
		// the file already has the expected size.
		cancelled = false;
		final File target = fileFor(weight);
		if (target.isFile() && target.length() == weight.bytes) {
			listener.onDone(weight.id, target);
			return;
		}
		// Entries with an empty url are asset-only, so they are reported as an error rather than
		// fetched.
		if (weight.url == null || weight.url.length() == 0) {
			listener.onError(weight.id, "该权重已内置，无需下载");
			return;
		}
		// Sources are tried in order: the primary URL, then two mirror prefixes of the same URL.
		// All share one .part file, so bytes received from one source are resumed from the next.
		String[] urls = {
			weight.url,
			"https://ghproxy.net/" + weight.url,
			"https://gh-proxy.com/" + weight.url
		};
		// Holds the message of the last failure, or the exception's class name when it has none,
		// so onError reports why the final source failed.
		String err = "";
		for (String url : urls) {
			if (cancelled) { err = "已取消"; break; }
			try {
				downloadFrom(weight, url, listener);
				return;
			}
			catch (Exception e) {
				err = e.getMessage();
				if (err == null || err.length() == 0) err = e.getClass().getSimpleName();
			}
		}
		// A cancel during downloadFrom arrives as an exception; this line replaces its message so
		// the reason reads as cancelled.
		if (cancelled) err = "已取消";
		if (err.length() == 0) err = "网络连接失败";
		listener.onError(weight.id, "下载源均不可用：" + err);
	}

	/**
	 * Makes one attempt against one URL. It resumes from any existing .part via a Range header,
	 * checks the final length against weight.bytes and the SHA-256 of the whole file, then renames
	 * .part to the target and calls onDone.
	 */
	private void downloadFrom(Weight weight, String url, Listener listener) throws Exception {
		File target = fileFor(weight);
		File tmp = new File(dir, weight.fileName + ".part");
		long existing = tmp.isFile() ? tmp.length() : 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(60000);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("User-Agent", "YiJianGo/1.9");
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");
			int code = conn.getResponseCode();
			// 416 means the stored offset was refused. The .part is dropped so the next source
			// starts from zero.
			if (code == 416) {
				tmp.delete();
				throw new IOException("续传位置无效");
			}
			if (code != 200 && code != 206) throw new IOException("HTTP " + code);
			// A server that ignores Range answers 200 with the whole file. Resuming therefore
			// needs both 206 and a non-empty .part; otherwise the old .part is deleted and writing
			// starts fresh.
			boolean resume = code == 206 && existing > 0;
			long done = resume ? existing : 0;
			if (!resume && tmp.exists() && !tmp.delete()) throw new IOException("无法清理临时文件");
			long total = weight.bytes;
			String cl = conn.getHeaderField("Content-Length");
			if (cl != null) {
				// Content-Length counts only the bytes still to come, hence done is added.
				// Example: a B15 .part of 1,000,000 bytes with Content-Length 47,038,914 gives a
				// total of 48,038,914. An unparsable header keeps weight.bytes.
				try { total = done + Long.parseLong(cl); } catch (NumberFormatException ignored) {}
			}
			// Opening the file in append mode only when resuming keeps the earlier bytes;
			// otherwise the file is truncated.
			try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
			     OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp, resume), 65536)) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) != -1) {
					if (cancelled) throw new IOException("已取消");
					out.write(buf, 0, n);
					done += n;
					// Math.max keeps total from falling below done when the header understated the
					// size.
					listener.onProgress(weight.id, done, Math.max(total, done));
				}
				out.flush();
			}
			listener.onProgress(weight.id, done, Math.max(total, done));
			// An incomplete .part is kept, not deleted, so a later call can resume it; only a hash
			// mismatch discards it.
			if (done != weight.bytes) {
				throw new IOException("下载不完整：" + done + "/" + weight.bytes);
			}
			String sha = sha256(tmp);
			if (!weight.sha256.equalsIgnoreCase(sha)) {
				tmp.delete();
				throw new IOException("SHA256 校验失败");
			}
			if (target.exists()) target.delete();
			if (!tmp.renameTo(target)) throw new IOException("无法保存权重");
			listener.onDone(weight.id, target);
		}
		finally {
			// Runs on every outcome, including cancellation and failed checks.
			if (conn != null) conn.disconnect();
		}
	}

	/** 导入自定义权重，拷贝到私有目录 */
	File importUri(Uri uri) throws IOException {
		// Copies a picked document into dir under a sanitized custom- name and records it as the
		// custom weight. The display name comes from the provider when it can be queried; any
		// query failure leaves the default name.
		ContentResolver resolver = context.getContentResolver();
		String name = "custom-weight.txt.gz";
		try {
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null) {
				int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (idx >= 0 && cursor.moveToFirst()) {
					String displayName = cursor.getString(idx);
					if (displayName != null && displayName.length() > 0) name = displayName;
				}
				cursor.close();
			}
		}
		catch (Exception ignored) {}
		// Example: "my weight(1).bin" becomes "my_weight_1_.bin". A name without .gz or .bin, such
		// as "net.txt", becomes "net.txt.txt.gz" and is stored as custom-net.txt.txt.gz.
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (!name.endsWith(".gz") && !name.endsWith(".bin")) name += ".txt.gz";
		File target = new File(dir, "custom-" + name);
		File tmp = new File(dir, target.getName() + ".part");
		InputStream source = resolver.openInputStream(uri);
		if (source == null) throw new IOException("无法读取文件");
		try (InputStream in = new BufferedInputStream(source, 65536);
		     OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 65536)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		}
		// Anything under 1000 bytes is rejected as not a real network file, and the temp copy is
		// removed first.
		if (tmp.length() < 1000) {
			tmp.delete();
			throw new IOException("文件过小，不是有效权重");
		}
		if (target.exists()) target.delete();
		if (!tmp.renameTo(target)) throw new IOException("无法保存导入文件");
		// Persisting the name makes customFile() return this file, which activeFile prefers in
		// advanced mode.
		setCustomName(target.getName());
		return target;
	}

	/** 文件 SHA256（小写十六进制） */
	static String sha256(File file) throws Exception {
		// Streams the file in 64 KiB chunks, so memory use does not grow with file size. The
		// output uses the same lower-case hex encoding as ensureBundledOne.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (FileInputStream fin = new FileInputStream(file)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = fin.read(buf)) != -1) digest.update(buf, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		for (byte x : digest.digest()) sb.append(String.format(Locale.US, "%02x", x & 0xff));
		return sb.toString();
	}

	/**
	 * Uses binary units, with one decimal for megabytes and none for kilobytes. Example:
	 * 14,466,254 bytes is 13.8 MB, 2048 is 2 KB, and 500 is 500 B.
	 */
	static String formatBytes(long bytes) {
		if (bytes >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
		if (bytes >= 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
		return bytes + " B";
	}
}
