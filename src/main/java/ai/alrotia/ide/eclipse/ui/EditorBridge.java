/*
 * Carries out chat actions against the Eclipse workbench: inserting text at the caret, copying to
 * the clipboard, opening generated code in a scratch editor, and opening a workspace file with a
 * range of lines selected. Every acting method sends its editor and clipboard work through
 * onUiThread, which runs it at once on the UI thread or queues it, so callers usually return
 * before the work is done and their report callback fires later on the UI thread. activeTextEditor
 * is the shared lookup for the editor being acted on. When insertAtCaret or openInNewEditor cannot
 * deliver text to an editor, the text goes to the clipboard and report says so. reveal leaves path
 * lookup to resolveWorkspaceFile and line clamping to RevealPaths.
 */
package ai.alrotia.ide.eclipse.ui;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.context.RevealPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Editor, clipboard and workbench calls that chat actions need. SWT/JFace editors may only be touched on the Display
 * (UI) thread, so the acting methods here marshal themselves onto it.
 *
 * <p>The methods return nothing; failures are reported through the {@code report} callback, never thrown.
 */
public final class EditorBridge {

	/** A snapshot of the user's current text selection in the active editor. */
	public record Selection(String text, String languageId, String fileName) {}

	private EditorBridge() {
		// static bridge
	}

	/**
	 * Runs on the UI thread of the workbench Display (or the current thread's Display when no workbench is running):
	 * now if we are on it, async otherwise. A no-op when there is no usable Display.
	 */
	private static void onUiThread(Runnable work) {
		// With the workbench up, its Display is used even from a background thread; otherwise
		// Display.getCurrent() is null off the UI thread, so work posted from such a thread is
		// dropped and no report is ever made.
		Display d = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getCurrent();
		if (d == null || d.isDisposed()) {
			return; // nowhere safe to run
		}
		// Running in place on the UI thread keeps nested calls, such as copyToClipboard inside the
		// insertAtCaret task, in step with their caller, so the clipboard is set before the
		// following report is sent.
		if (Display.getCurrent() == d) {
			work.run();
		} else {
			// asyncExec returns at once and the work runs later in the UI event loop, so results
			// can only come back through callbacks.
			d.asyncExec(work);
		}
	}

	/** The active part when it is (or adapts to) a text editor, else null. Must be called on the UI thread. */
	static ITextEditor activeTextEditor() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return null;
		}
		IEditorPart part = page.getActiveEditor();
		if (part instanceof ITextEditor te) {
			return te;
		}
		// Editors that are not an ITextEditor themselves may still expose one through getAdapter;
		// a part that does neither yields null.
		return part == null ? null : part.getAdapter(ITextEditor.class);
	}

	/**
	 * Inserts {@code text} at the caret of the active editor, replacing the selection if there is one, through the
	 * document. With no editor to receive it, the text goes to the clipboard instead and {@code report} says so.
	 */
	public static void insertAtCaret(String text, Consumer<String> report) {
		// Null or empty text does nothing: no insert, no clipboard write and no report.
		if (text == null || text.isEmpty()) {
			return;
		}
		onUiThread(() -> {
			ITextEditor editor = activeTextEditor();
			if (editor == null) {
				copyToClipboard(text);
				report.accept("No text editor is open to insert into - copied to the clipboard instead.");
				return;
			}
			if (!editor.isEditable()) {
				copyToClipboard(text);
				report.accept("The active editor is read-only - copied to the clipboard instead.");
				return;
			}
			IDocumentProvider provider = editor.getDocumentProvider();
			// The document comes from the provider for the editor's current input, so the replace
			// edits the open buffer rather than the file on disk.
			IDocument document = provider == null ? null : provider.getDocument(editor.getEditorInput());
			if (document == null) {
				copyToClipboard(text);
				report.accept("Could not reach the active editor's text - copied to the clipboard instead.");
				return;
			}
			// Without a text selection both stay 0 and the text lands at the very start of the
			// document. Example: a selection at offset 40 with length 5 has those five characters
			// replaced, while a bare caret at offset 40 (length 0) is a pure insert there.
			int offset = 0;
			int length = 0;
			if (editor.getSelectionProvider() != null) {
				ISelection sel = editor.getSelectionProvider().getSelection();
				if (sel instanceof ITextSelection ts) {
					// Negative offsets or lengths are clamped to 0 before they reach
					// document.replace.
					offset = Math.max(0, ts.getOffset());
					length = Math.max(0, ts.getLength());
				}
			}
			try {
				document.replace(offset, length, text);
			} catch (BadLocationException ex) {
				// replace throws when offset plus length falls outside the document; the text is
				// then put on the clipboard rather than lost.
				AlrotiaPlugin.logWarning("ui.insert landed outside the document", ex);
				copyToClipboard(text);
				report.accept("Could not insert at the caret - copied to the clipboard instead.");
			}
		});
	}

	/** Copies {@code text} to the system clipboard. Safe from any thread. */
	public static void copyToClipboard(String text) {
		// Null or empty text leaves the clipboard untouched.
		if (text == null || text.isEmpty()) {
			return;
		}
		onUiThread(() -> {
			// Inside the task the current thread is the UI thread, so Display.getCurrent() is the
			// Display onUiThread picked. The Clipboard holds an OS resource and is disposed in
			// finally even if setContents throws.
			Clipboard clipboard = new Clipboard(Display.getCurrent());
			try {
				clipboard.setContents(new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
			} finally {
				clipboard.dispose();
			}
		});
	}

	/**
	 * The user's current text selection in the active editor, or null when there is none (or no editor is open).
	 * Must be called on the UI thread.
	 */
	public static Selection currentSelection() {
		ITextEditor editor = activeTextEditor();
		if (editor == null || editor.getSelectionProvider() == null) {
			return null;
		}
		ISelection sel = editor.getSelectionProvider().getSelection();
		if (!(sel instanceof ITextSelection ts)) {
			return null;
		}
		String text = ts.getText();
		if (text == null || text.isBlank()) {
			return null;
		}
		IEditorInput input = editor.getEditorInput();
		String fileName = input == null ? null : input.getName();
		return new Selection(text, LanguageIds.forFileName(fileName), fileName);
	}

	/**
	 * Writes {@code code} to a scratch file under the system temp directory and opens it through EFS's local file
	 * store. The status report names the real file. On failure the code goes to the clipboard instead.
	 */
	public static void openInNewEditor(String code, String languageId, Consumer<String> report) {
		// Null code returns silently, but empty code still gets a scratch file.
		if (code == null) {
			return;
		}
		// Write the scratch file on the calling thread, before hopping to the UI thread.
		final Path file;
		try {
			// Example: languageId "python" creates a file like alrotia-<random>.py in a alrotia
			// folder under java.io.tmpdir, and a null or unknown id gives a .txt file.
			// createDirectories does nothing when the folder already exists.
			Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "alrotia");
			Files.createDirectories(dir);
			file = Files.createTempFile(dir, "alrotia-", "." + LanguageIds.extensionFor(languageId));
			Files.writeString(file, code, StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException ex) {
			// Runtime exceptions are caught too, so a bad temp path fails the same way as an I/O
			// error. Here report runs on the calling thread, not the UI thread.
			AlrotiaPlugin.logWarning("ui.newFile could not write a scratch file", ex);
			copyToClipboard(code);
			report.accept("Could not create a new file - the code was copied to the clipboard instead.");
			return;
		}
		onUiThread(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			if (page == null) {
				copyToClipboard(code);
				report.accept("No workbench window to open a file in - the code was copied to the clipboard.");
				return;
			}
			try {
				// The scratch file lies outside the workspace, so it is opened as a local EFS file
				// store rather than as an IFile.
				IFileStore store = EFS.getLocalFileSystem().getStore(file.toUri());
				IDE.openEditorOnFileStore(page, store);
				report.accept("Opened " + file.getFileName()
						+ " (a scratch file in the temp folder - use File > Save As to keep it).");
			} catch (PartInitException | RuntimeException ex) {
				AlrotiaPlugin.logWarning("ui.newFile could not open an editor", ex);
				copyToClipboard(code);
				report.accept("Could not open a new editor - the code was copied to the clipboard instead.");
			}
		});
	}

	/**
	 * Opens {@code path} in an editor and selects {@code startLine}-{@code endLine}. Everything -- the path parsing
	 * included -- is reported as status text rather than thrown.
	 */
	public static void reveal(String path, long startLine, long endLine, Consumer<String> report) {
		// The arguments are captured as they are; all checking happens later on the UI thread.
		onUiThread(() -> {
			try {
				// Any runtime exception from path handling or the editor ends as a logged warning
				// and one generic report.
				revealOnUiThread(path, startLine, endLine, report);
			} catch (RuntimeException ex) {
				AlrotiaPlugin.logWarning("ui.reveal failed", ex);
				report.accept("Could not show those lines - see the Error Log.");
			}
		});
	}

	/**
	 * {@code path} empty means the lines go into whatever text editor is already active; otherwise the named
	 * workspace file is opened first.
	 */
	private static void revealOnUiThread(String path, long startLine, long endLine, Consumer<String> report) {
		ITextEditor editor;
		String shown;
		// A null or blank path targets the already active editor, and shown becomes its input's
		// name for the reports.
		if (path == null || path.isBlank()) {
			editor = activeTextEditor();
			if (editor == null) {
				report.accept("No text editor is active to show those lines in.");
				return;
			}
			IEditorInput input = editor.getEditorInput();
			shown = input == null ? "the active editor" : input.getName();
		} else {
			// resolveWorkspaceFile reports its own failures, so a null here just ends the method.
			IFile file = resolveWorkspaceFile(path, report);
			if (file == null) {
				return; // resolveWorkspaceFile already reported the reason
			}
			// shown is the workspace path without its leading slash, for example
			// "app/src/Main.java".
			shown = file.getFullPath().makeRelative().toString();

			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			if (page == null) {
				report.accept("No workbench window to open " + shown + " in.");
				return;
			}
			IEditorPart part;
			try {
				// The true argument activates the editor, so it has focus before its selection is
				// set.
				part = IDE.openEditor(page, file, true);
			} catch (PartInitException ex) {
				AlrotiaPlugin.logWarning("ui.reveal could not open " + shown, ex);
				report.accept("Could not open " + shown + " - see the Error Log.");
				return;
			}
			// Same adapter fallback as activeTextEditor, for parts that are not text editors
			// themselves.
			editor = part instanceof ITextEditor te
					? te
					: part == null ? null : part.getAdapter(ITextEditor.class);
			if (editor == null) {
				report.accept("Opened " + shown + ", but not in a text editor, so no lines were selected.");
				return;
			}
		}

		IDocumentProvider provider = editor.getDocumentProvider();
		IDocument document = provider == null ? null : provider.getDocument(editor.getEditorInput());
		if (document == null) {
			report.accept("Could not read " + shown + " to select lines in it.");
			return;
		}

		// getNumberOfLines counts a final line even when it is empty, so lastLine is at least 0.
		// RevealPaths.lines gets the line count and returns null, reported as the start line not
		// being in the file, or a range whose bounds are used below as zero-based document lines.
		int lastLine = document.getNumberOfLines() - 1;
		RevealPaths.LineRange range = RevealPaths.lines(startLine, endLine, lastLine + 1);
		if (range == null) {
			report.accept("Line " + startLine + " is not in " + shown + " (it has " + (lastLine + 1) + " lines).");
			return;
		}

		try {
			// From the start of the first line to the end of the last line, its line delimiter excluded.
			int start = document.getLineOffset(range.startLine());
			IRegion last = document.getLineInformation(range.endLine());
			int end = last.getOffset() + last.getLength();
			// Math.max keeps the selection length from going negative.
			editor.selectAndReveal(start, Math.max(0, end - start));
		} catch (BadLocationException ex) {
			report.accept("Those lines are not in " + shown + ".");
			return;
		}

		// A range that fit is shown without any report; only a clamped range is reported, with its
		// zero-based bounds turned back into one-based line numbers.
		if (range.clamped()) {
			report.accept("Showing " + shown + " lines " + (range.startLine() + 1) + "-" + (range.endLine() + 1)
					+ " (the requested range ran past the end of the file).");
		}
	}

	/**
	 * The workspace file {@code raw} names -- project-relative ({@code <project>/path/to/file.java}), or absolute when
	 * it sits under an open project -- or null after a status report explains why not. Absolute paths outside the
	 * open projects are refused.
	 */
	private static IFile resolveWorkspaceFile(String raw, Consumer<String> report) {
		// Only open projects are searched; closed ones are left out of every lookup.
		List<IProject> open = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				open.add(project);
			}
		}
		// Callers pass a non-null, non-blank raw; the stripped text is used for every check and
		// message.
		String text = raw.strip();
		if (open.isEmpty()) {
			report.accept("No project is open in the workspace, so " + text + " cannot be opened.");
			return null;
		}

		// Absolute paths are tried against each open project's on-disk location in project order,
		// and the first project holding an existing file at the remaining relative path wins;
		// projects with no local location are skipped.
		if (RevealPaths.isAbsolute(text)) {
			for (IProject project : open) {
				if (project.getLocation() == null) {
					continue;
				}
				String relative =
						RevealPaths.relativeToBase(text, List.of(project.getLocation().toFile().toPath()));
				if (relative == null) {
					continue;
				}
				RevealPaths.Normalized n = RevealPaths.normalizeRelative(relative);
				if (n.ok()) {
					IFile file = project.getFile(org.eclipse.core.runtime.Path.fromPortableString(n.joined()));
					if (file.exists()) {
						return file;
					}
				}
			}
			report.accept(text + " is not a file in an open project, so it was not opened.");
			return null;
		}

		// normalizeRelative either fails with a message that is reported as it is, or yields the
		// segments and their joined form.
		RevealPaths.Normalized n = RevealPaths.normalizeRelative(text);
		if (!n.ok()) {
			report.accept(n.error());
			return null;
		}
		List<String> segments = n.segments();

		// "<project>/src/..." disambiguates and wins.
		if (segments.size() >= 2) {
			// Example: with open projects app and core, "core/src/A.java" is first tried as
			// src/A.java inside core. The name match is exact and case-sensitive.
			for (IProject project : open) {
				if (project.getName().equals(segments.get(0))) {
					IFile file = project.getFile(org.eclipse.core.runtime.Path.fromPortableString(
							String.join("/", segments.subList(1, segments.size()))));
					if (file.exists()) {
						return file;
					}
				}
			}
		}

		// Otherwise the whole path must name exactly one file in exactly one open project.
		List<IFile> matches = new ArrayList<>();
		// If the prefix did not resolve, the whole path is tried in every open project. Example:
		// "src/A.java" found in both app and core gives two matches and the ambiguity report;
		// found in none gives the not-found report.
		for (IProject project : open) {
			IFile file = project.getFile(org.eclipse.core.runtime.Path.fromPortableString(n.joined()));
			if (file.exists()) {
				matches.add(file);
			}
		}
		if (matches.size() == 1) {
			return matches.get(0);
		}
		report.accept(matches.isEmpty()
				? n.joined() + " is not a file in an open project."
				: n.joined() + " exists in several open projects - prefix it with the project name.");
		return null;
	}
}
