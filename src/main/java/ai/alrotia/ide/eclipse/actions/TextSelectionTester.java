/*
 * Answers only the "selectionNotEmpty" property for text selections; args and expectedValue are
 * ignored, and any other property or receiver type yields false.
 */
package ai.alrotia.ide.eclipse.actions;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.text.ITextSelection;

/**
 * Property tester backing the {@code selectionNotEmpty} property. Returns
 * {@code true} only when the {@link ITextSelection} carries non-blank text.
 */
public class TextSelectionTester extends PropertyTester
{
    static final String PROPERTY_NOT_EMPTY = "selectionNotEmpty";

    @Override
    public boolean test(final Object receiver, final String property, final Object[] args,
        final Object expectedValue)
    {
        if (PROPERTY_NOT_EMPTY.equals(property) && receiver instanceof ITextSelection selection)
        {
            final var text = selection.getText();
            // Whitespace-only text counts as empty, e.g. "  \n" gives false.
            return text != null && !text.isBlank();
        }
        return false;
    }
}
