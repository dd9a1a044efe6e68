package com.drarara.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.common.io.CharStreams;
import com.google.common.io.Resources;

/**
 * Reading of resources and streams. I/O failures are thrown as {@link UncheckedIOException}.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * Reads a resource as UTF-8 text.
	 *
	 * @param pClass the class the resource name is resolved against (a name without a leading
	 *        "/" is relative to its package)
	 * @throws IllegalArgumentException if the resource does not exist
	 */
	public static String getResourceAsString(Class<?> pClass, String pResourceName) {
		try {
			return Resources.toString(Resources.getResource(pClass, pResourceName), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read resource " + pResourceName + " of " + pClass, e);
		}
	}

	/**
	 * Reads all lines of a stream, without their line terminators, and closes the stream.
	 *
	 * @param pCharsetName the name of the stream's charset, e.g. "UTF-8"
	 */
	public static List<String> readLines(InputStream pInputStream, String pCharsetName) {
		try (InputStream lInputStream = pInputStream) {
			return CharStreams.readLines(new InputStreamReader(lInputStream, Charset.forName(pCharsetName)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
