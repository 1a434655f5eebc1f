/*
 * Assembles Server-Sent Events from the lines ApiClient.readSse decodes. data: lines collect into
 * the open event, a blank line dispatches it, comments and other fields are skipped, and flush
 * dispatches an event the stream left open. Each dispatched event's data is one chat delta.
 */
package ai.alrotia.ide.eclipse.api;

import java.util.function.Consumer;

/**
 * A line-fed Server-Sent Events parser that hands each event's data to a consumer.
 */
final class SseEventReader
{
    private final Consumer<String> onChunk;

    /** The data lines of the open event joined with '\n', or null when no data line came yet. */
    private StringBuilder data;

    SseEventReader(final Consumer<String> onChunk)
    {
        this.onChunk = onChunk;
    }

    /** Takes one line without its '\n'; a trailing '\r' is dropped. */
    void consumeLine(final String raw)
    {
        final String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
        if (line.isEmpty())
        {
            flush();
            return;
        }
        if (line.startsWith(":"))
        {
            return;
        }
        final int colon = line.indexOf(':');
        final String field = colon < 0 ? line : line.substring(0, colon);
        if (!"data".equals(field))
        {
            return;
        }
        String value = colon < 0 ? "" : line.substring(colon + 1);
        // One space after the colon belongs to the syntax, not to the value.
        if (value.startsWith(" "))
        {
            value = value.substring(1);
        }
        if (data == null)
        {
            data = new StringBuilder(value);
        }
        else
        {
            data.append('\n').append(value);
        }
    }

    /** Dispatches the open event, if it carried any data line. */
    void flush()
    {
        if (data != null)
        {
            final String event = data.toString();
            data = null;
            onChunk.accept(event);
        }
    }
}
