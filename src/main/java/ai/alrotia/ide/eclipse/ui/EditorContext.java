/*
 * Gathers the active editor's state for chat context without changing it: where the file lives,
 * its current buffer text, the highlighted text, its problem markers and the locations of the open
 * projects. snapshot moves the work onto the UI thread, blocking the caller with syncExec when
 * needed. collectSafely turns any runtime failure into a not-present snapshot that still lists the
 * projects, and collect does the reading. The editor lookup is shared with
 * EditorBridge.activeTextEditor, and LanguageIds supplies the language id.
 */
package ai.alrotia.ide.eclipse.ui;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.context.ContextAssembler;
import ai.alrotia.ide.eclipse.context.ContextItems;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Reads the workbench's active editor into a {@link ContextAssembler.EditorSnapshot}. Kept apart from
 * {@link EditorBridge} (which is about *acting* on editors) because gathering context must never write an editor.
 *
 * <p>Callable from any thread: it hops onto the UI thread itself to read the editor, and returns an empty snapshot --
 * not a thrown exception -- when there is no workbench or no active editor.
 */
public final class EditorContext {

	private EditorContext() {
		// static helper
	}

	/** A snapshot of the active editor, or an empty one ({@code editorOpen=false}) when there is none. Any thread. */
	public static ContextAssembler.EditorSnapshot snapshot() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return empty();
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display == null || display.isDisposed()) {
			return empty();
		}
		if (Display.getCurrent() == display) {
			return collectSafely();
		}
		// syncExec blocks this thread until the UI thread has run the task; out starts as empty()
		// so that value is returned if the task never stores a result.
		AtomicReference<ContextAssembler.EditorSnapshot> out = new AtomicReference<>(empty());
		display.syncExec(() -> out.set(collectSafely()));
		return out.get();
	}

	private static ContextAssembler.EditorSnapshot empty() {
		// Argument order, as in collect: editorOpen, display path, text, language id, selection,
		// local file, project paths, problems, and the reason problems are missing.
		return new ContextAssembler.EditorSnapshot(false, null, null, null, null, null, List.of(), null, null);
	}

	/** Never lets an unexpected SWT/Eclipse error escape -- context is best-effort. */
	private static ContextAssembler.EditorSnapshot collectSafely() {
		try {
			return collect();
		} catch (RuntimeException ex) {
			AlrotiaPlugin.logWarning("reading the active editor for chat context failed", ex);
			// The fallback still carries the project locations, which projectLocations gathers
			// under its own catch.
			return new ContextAssembler.EditorSnapshot(
					false, null, null, null, null, null, projectLocations(), null, null);
		}
	}

	/** Runs on the UI thread. Reads only; never modifies the editor. */
	private static ContextAssembler.EditorSnapshot collect() {
		List<Path> projects = projectLocations();

		ITextEditor editor = EditorBridge.activeTextEditor();
		if (editor == null) {
			return new ContextAssembler.EditorSnapshot(false, null, null, null, null, null, projects, null, null);
		}

		IEditorInput input = editor.getEditorInput();

		// --- where it lives: a workspace-relative label, and its real on-disk path when it is a local file.
		//     An editor opened on a file outside the workspace has no IFile adapter -- fall back to the
		//     input's name and URI.
		IFile file = input == null ? null : input.getAdapter(IFile.class);
		// For workspace files this is the workspace path without its leading slash, for example
		// "app/src/A.java"; otherwise it is just the input's name.
		String displayPath;
		Path localFile = null;
		if (file != null) {
			displayPath = file.getFullPath().makeRelative().toString();
			// getLocation can be null for a resource that is not on the local disk; localFile then
			// stays null.
			IPath location = file.getLocation();
			if (location != null) {
				localFile = location.toFile().toPath();
			}
		} else {
			displayPath = input == null ? null : input.getName();
			if (input instanceof IURIEditorInput uriInput) {
				localFile = localPath(uriInput.getURI());
			}
		}

		// --- the buffer: through the provider so we read what the user sees, unsaved edits included.
		String fileText = null;
		IDocumentProvider provider = editor.getDocumentProvider();
		// fileText stays null when there is no provider, no input or no document.
		IDocument document = provider == null || input == null ? null : provider.getDocument(input);
		if (document != null) {
			fileText = document.get();
		}

		// --- what is highlighted.
		String selection = null;
		if (editor.getSelectionProvider() != null) {
			ISelection sel = editor.getSelectionProvider().getSelection();
			if (sel instanceof ITextSelection ts) {
				selection = ts.getText();
			}
		}

		// --- the Problems view's markers, but only for files that ARE workspace resources.
		List<ContextItems.Problem> problems = null;
		String problemsUnavailable = null;
		// Exactly one of problems and problemsUnavailable ends up non-null: no IFile sets the
		// reason, a read error leaves problems null and sets the reason, and success fills
		// problems.
		if (file == null) {
			problemsUnavailable = "Problems are only tracked for files inside the Eclipse workspace.";
		} else {
			try {
				// Subtypes of the problem marker are included, and DEPTH_ZERO limits the search to
				// this file. Missing attributes fall back to severity 0, line -1 and an empty
				// message.
				IMarker[] markers =
						file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
				problems = new ArrayList<>(markers.length);
				for (IMarker m : markers) {
					problems.add(new ContextItems.Problem(
							m.getAttribute(IMarker.SEVERITY, 0),
							m.getAttribute(IMarker.LINE_NUMBER, -1),
							m.getAttribute(IMarker.MESSAGE, "")));
				}
			} catch (CoreException ex) {
				problemsUnavailable =
						"Eclipse could not read the problems for this file: " + ex.getMessage();
			}
		}

		// The IFile's own name is preferred, then the input name; an unknown extension gives a
		// null language id.
		String languageId = LanguageIds.forFileName(file != null ? file.getName() : displayPath);

		return new ContextAssembler.EditorSnapshot(
				true, displayPath, fileText, languageId, selection, localFile, projects, problems, problemsUnavailable);
	}

	/** The local file a URI points at, or null when it is not a {@code file://} URI. */
	private static Path localPath(URI uri) {
		if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		try {
			return Paths.get(uri);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/** The on-disk location of every open workspace project. */
	private static List<Path> projectLocations() {
		// A workspace failure stops the loop but keeps the locations found so far; closed projects
		// and projects with no location are left out.
		List<Path> out = new ArrayList<>();
		try {
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isOpen() && project.getLocation() != null) {
					out.add(project.getLocation().toFile().toPath());
				}
			}
		} catch (RuntimeException ignored) {
			// no workspace -- return what was collected so far
		}
		return out;
	}
}
