/*
 * Holds the fixed download pins for llama.cpp runtime archives, one per OS and CPU architecture,
 * and for the model files, and maps the running machine onto one of them. targetFor turns raw
 * os.name and os.arch values into a Target, and runtimeFor finds that Target in RUNTIMES by record
 * equality, so the strings passed to runtime() must be exactly what normaliseOs and normaliseArch
 * return. The path helpers place everything under a .alrotia folder in the given home directory,
 * with one runtime folder per release and target.
 */
package ai.alrotia.ide.eclipse.runtime;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * The pinned llama.cpp release and the models AlroTia offers, with one recorded
 * SHA-256 per asset.
 *
 * <p>Everything here is a plain constant. No element below is derived from user
 * input, so nothing in this class can be steered into another download URL.
 */
public final class RuntimeCatalog {

	/** The llama.cpp release these assets were pinned against. */
	public static final String LLAMA_CPP_RELEASE = "b11037";

	/**
	 * Each runtime URL is this base plus the asset name, so for example the Windows x64 entry
	 * resolves to RELEASE_BASE followed by llama-b11037-bin-win-cpu-x64.zip.
	 */
	private static final String RELEASE_BASE =
			"https://github.com/ggml-org/llama.cpp/releases/download/" + LLAMA_CPP_RELEASE + "/";

	/**
	 * model() appends the repository, then "/resolve/main/", then the file name.
	 */
	private static final String HF_BASE = "https://huggingface.co/";

	/** An OS and CPU architecture, normalised the way {@link #runtimeFor} looks them up. */
	public record Target(String os, String arch) {
		/**
		 * For example, linux and arm64 give "b11037-linux-arm64"; putting the release tag in the
		 * name also keeps different releases apart.
		 */
		public String runtimeDirName() {
			return LLAMA_CPP_RELEASE + "-" + os + "-" + arch;
		}

		public boolean windows() {
			return "windows".equals(os);
		}
	}

	/** A runtime archive for one target, with its pinned download. */
	private record RuntimeEntry(Target target, Download archive) {
	}

	/** A catalogued model and its pinned file. */
	public record Model(String id, String displayName, Download file, boolean recommended) {
	}

	/** One downloadable file: where it comes from, how large it is, what it must hash to. */
	public record Download(String fileName, String url, long sizeBytes, String sha256) {
	}

	/**
	 * The os and arch strings must match the normalised values exactly, or runtimeFor never finds
	 * the entry. Each size is the exact byte count that download enforces.
	 */
	private static final List<RuntimeEntry> RUNTIMES = List.of(
			runtime("windows", "x64", "llama-b11037-bin-win-cpu-x64.zip", 18_439_506,
					"cfa7eb5531fca78ca36dd4dd2555cc1deee0a062c404ab96de1b3fbe5fa313ae"),
			runtime("windows", "arm64", "llama-b11037-bin-win-cpu-arm64.zip", 12_002_382,
					"0c427a86f733ab9b1d0d40719d9f80dcdb45260f9aaf1062deca9a6d6029beda"),
			runtime("macos", "arm64", "llama-b11037-bin-macos-arm64.tar.gz", 11_156_604,
					"3573814427ef2df999adf74b43d55c6045bfb560b971305f3dffba36cd5de6b3"),
			runtime("macos", "x64", "llama-b11037-bin-macos-x64.tar.gz", 11_205_280,
					"7a4e253b95d028edfdf0d2e22479aedd62d1149a60052bf004dc881420bd2546"),
			runtime("linux", "x64", "llama-b11037-bin-ubuntu-x64.tar.gz", 16_856_513,
					"bb75ea4f1145899423a700871d608c81b9d93c13cfc306340e08437f3c2f9aa5"),
			runtime("linux", "arm64", "llama-b11037-bin-ubuntu-arm64.tar.gz", 13_481_275,
					"5edc41a4f1796f9e0193d904daf21024f59d89555bd063d244140ddd03d899e1"));

	/** The shipped model set. */
	public static final List<Model> MODELS = List.of(
			model("qwen2.5-coder-1.5b", "Qwen2.5 Coder 1.5B, fast",
					"Qwen/Qwen2.5-Coder-1.5B-Instruct-GGUF",
					"qwen2.5-coder-1.5b-instruct-q4_k_m.gguf", 1_117_320_768L,
					"cc324af070c2ecbfd324a30884d2f951a7ff756aba85cb811a6ec436933bb046", true),
			model("qwen2.5-coder-3b", "Qwen2.5 Coder 3B, balanced",
					"Qwen/Qwen2.5-Coder-3B-Instruct-GGUF",
					"qwen2.5-coder-3b-instruct-q4_k_m.gguf", 2_104_932_800L,
					"724fb256bec1ff062b2f65e4569e871ad2e95ab2a3989723d1769c54294730b7", false),
			model("qwen2.5-coder-7b", "Qwen2.5 Coder 7B, best quality (16 GB RAM)",
					"Qwen/Qwen2.5-Coder-7B-Instruct-GGUF",
					"qwen2.5-coder-7b-instruct-q4_k_m.gguf", 4_683_073_536L,
					"509287f78cb4d4cf6b3843734733b914b2c158e43e22a7f4bf5e963800894d3c", false));

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private RuntimeCatalog() {
	}

	private static RuntimeEntry runtime(String os, String arch, String asset, long size,
			String sha256) {
		return new RuntimeEntry(new Target(os, arch),
				new Download(asset, RELEASE_BASE + asset, size, sha256));
	}

	private static Model model(String id, String displayName, String repo, String fileName,
			long size, String sha256, boolean recommended) {
		// For the first model the URL becomes the Hugging Face base, then
		// Qwen/Qwen2.5-Coder-1.5B-Instruct-GGUF, then /resolve/main/, then the .gguf file name.
		return new Model(id, displayName,
				new Download(fileName, HF_BASE + repo + "/resolve/main/" + fileName, size,
						sha256),
				recommended);
	}

	/** The target for raw {@code os.name}/{@code os.arch} values, or {@code null} if unsupported. */
	public static Target targetFor(String osName, String osArch) {
		String os = normaliseOs(osName);
		String arch = normaliseArch(osArch);
		// Both parts must be recognised; for example, a known OS on a 32-bit "x86" CPU still
		// yields null.
		if (os == null || arch == null) {
			return null;
		}
		return new Target(os, arch);
	}

	/** The target for the machine this runs on, or {@code null} if llama.cpp ships nothing for it. */
	public static Target currentTarget() {
		// Missing properties arrive as null, which both normalisers turn into null.
		return targetFor(System.getProperty("os.name"), System.getProperty("os.arch"));
	}

	/** {@code windows}, {@code macos}, or {@code linux}; {@code null} for anything else. */
	static String normaliseOs(String osName) {
		if (osName == null) {
			return null;
		}
		String os = osName.toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			return "windows";
		}
		// A value such as "Mac OS X" lowercases to "mac os x" and maps to macos.
		if (os.startsWith("mac") || os.startsWith("darwin")) {
			return "macos";
		}
		if (os.startsWith("linux")) {
			return "linux";
		}
		return null;
	}

	/** {@code x64} or {@code arm64}; {@code null} for anything else. */
	static String normaliseArch(String osArch) {
		if (osArch == null) {
			return null;
		}
		// For example, "AMD64" lowercases to "amd64" and maps to "x64"; any name not listed gives
		// null.
		return switch (osArch.toLowerCase(Locale.ROOT)) {
		case "x64", "amd64", "x86_64", "x86-64" -> "x64";
		case "aarch64", "arm64" -> "arm64";
		default -> null;
		};
	}

	/** The pinned runtime archive for a target, or {@code null} when AlroTia has none pinned. */
	public static Download runtimeFor(Target target) {
		if (target == null) {
			return null;
		}
		for (RuntimeEntry entry : RUNTIMES) {
			// Record equality compares both the os and the arch strings.
			if (entry.target().equals(target)) {
				return entry.archive();
			}
		}
		return null;
	}

	/** The catalogued model with this id, or {@code null}. */
	public static Model model(String id) {
		if (id == null) {
			return null;
		}
		for (Model model : MODELS) {
			if (model.id().equals(id)) {
				return model;
			}
		}
		return null;
	}

	/** The model marked as recommended, or the first one when none is marked. */
	public static Model recommended() {
		// The first flagged model wins. MODELS.get(0) is reached only when no model carries the
		// flag; with the list above, the 1.5B entry is flagged and is returned.
		for (Model model : MODELS) {
			if (model.recommended()) {
				return model;
			}
		}
		return MODELS.get(0);
	}

	/** The shared AlroTia folder, {@code ~/.alrotia}. */
	public static Path root(Path userHome) {
		return userHome.resolve(".alrotia");
	}

	/** Where one llama.cpp release extracts for one target, so targets never share a directory. */
	public static Path runtimeDir(Path userHome, Target target) {
		// For example, home /h on linux arm64 gives /h/.alrotia/runtime/b11037-linux-arm64.
		return root(userHome).resolve("runtime").resolve(target.runtimeDirName());
	}

	public static Path modelsDir(Path userHome) {
		return root(userHome).resolve("models");
	}

	/** Where a model file lives once downloaded. */
	public static Path modelFile(Path userHome, Model model) {
		// All models share one folder and are told apart only by the pin's file name.
		return modelsDir(userHome).resolve(model.file().fileName());
	}

	/** The server binary name inside a runtime archive for this target. */
	public static String serverBinaryName(Target target) {
		// A null target gets the name without the .exe suffix.
		return target != null && target.windows() ? "llama-server.exe" : "llama-server";
	}
}
