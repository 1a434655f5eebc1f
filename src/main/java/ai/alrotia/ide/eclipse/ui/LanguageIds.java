/*
 * Maps file extensions to language ids, and language ids back to one extension each. forFileName
 * labels editor content and snapshots, and extensionFor picks the suffix of scratch files.
 */
package ai.alrotia.ide.eclipse.ui;

import java.util.Locale;

/**
 * File name/extension to language id, and the inverse. Used both to label editor content and to pick the extension
 * of the scratch file that {@code ui.newFile} code is written to.
 */
public final class LanguageIds {

	private LanguageIds() {
		// static helper
	}

	/** The language id for a file name or workspace path, or null when the extension is unknown. */
	public static String forFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Only the text after the last dot counts, compared case-insensitively in the root locale.
		// Example: "Main.JAVA" gives "java", "a.tar.gz" checks only "gz" and gives null, and
		// "Makefile" and "notes." have no extension and give null.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot == fileName.length() - 1) {
			return null;
		}
		return switch (fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) {
			case "java" -> "java";
			case "py" -> "python";
			case "js", "mjs", "cjs" -> "javascript";
			case "jsx" -> "javascriptreact";
			case "ts", "mts", "cts" -> "typescript";
			case "tsx" -> "typescriptreact";
			case "json" -> "json";
			case "md" -> "markdown";
			case "xml" -> "xml";
			case "html", "htm" -> "html";
			case "css" -> "css";
			case "c", "h" -> "c";
			case "cpp", "cxx", "cc", "hpp" -> "cpp";
			case "cs" -> "csharp";
			case "go" -> "go";
			case "rs" -> "rust";
			case "kt", "kts" -> "kotlin";
			case "rb" -> "ruby";
			case "php" -> "php";
			case "sh", "bash" -> "shellscript";
			case "yml", "yaml" -> "yaml";
			case "sql" -> "sql";
			default -> null;
		};
	}

	/** A file extension for a language id, for a freshly inserted file. {@code txt} when unknown. */
	public static String extensionFor(String languageId) {
		// The mapping is not a strict inverse: "bash" and "sh" are accepted as ids and give "sh",
		// "diff" gives "diff" though forFileName has no diff case, and .h, .mjs or .kts files come
		// back as c, js or kt.
		if (languageId == null) {
			return "txt";
		}
		return switch (languageId.toLowerCase(Locale.ROOT)) {
			case "java" -> "java";
			case "python" -> "py";
			case "javascript" -> "js";
			case "javascriptreact" -> "jsx";
			case "typescript" -> "ts";
			case "typescriptreact" -> "tsx";
			case "json" -> "json";
			case "markdown" -> "md";
			case "xml" -> "xml";
			case "html" -> "html";
			case "css" -> "css";
			case "c" -> "c";
			case "cpp" -> "cpp";
			case "csharp" -> "cs";
			case "go" -> "go";
			case "rust" -> "rs";
			case "kotlin" -> "kt";
			case "ruby" -> "rb";
			case "php" -> "php";
			case "shellscript", "bash", "sh" -> "sh";
			case "yaml" -> "yaml";
			case "sql" -> "sql";
			case "diff" -> "diff";
			default -> "txt";
		};
	}
}
