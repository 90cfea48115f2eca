/*
 * Rewrites text such as copied JFR stack traces, replacing runtime method identifiers of the form
 * m_<digits>_ with readable names. It only does so when the identifier follows a '.' or '#' in an
 * owner that starts with net.minecraft. The names come from a bundled binary table. That table is
 * loaded and checked once, on first use, through a holder class, and any load failure yields an
 * empty table so text passes through unchanged. Lookup uses a presence bitmap with per-page ranks
 * to find an entry, then a shared name dictionary to turn it into a UTF-8 string.
 */
package com.brinemex.serverwarashi.client.screen;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

final class MinecraftMethodNameResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String RESOURCE = "/serverwarashi/mappings/minecraft-methods.bin";
    private static final String MINECRAFT_OWNER = "net.minecraft.";
    private static final String METHOD_PREFIX = "m_";
    private static final String SCOPE_SUFFIX = "$mixinlite$scope$";
    private static final int MAGIC = 0x53574D31;
    /**
     * Upper bounds that reject oversized headers before any arrays are allocated from their
     * values.
     */
    private static final int MAX_ENTRIES = 100_000;
    private static final int MAX_METHOD_ID = 1_000_000;
    private static final int MAX_NAME_BYTES = 4 * 1024 * 1024;

    private MinecraftMethodNameResolver() {
    }

    /**
     * Returns the same instance when nothing maps, because the builder is created only at the
     * first replacement.
     */
    static String deobfuscate(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Table table = LazyTable.VALUE;
        StringBuilder result = null;
        int copiedUntil = 0;
        int searchFrom = 0;
        while (searchFrom < text.length()) {
            int methodStart = text.indexOf(METHOD_PREFIX, searchFrom);
            if (methodStart < 0) {
                break;
            }
            MethodId method = methodId(text, methodStart);
            if (method == null || !hasMinecraftOwner(text, methodStart)) {
                // Not a well-formed identifier or not a net.minecraft. owner, so skip just the
                // prefix; an overlapping match may still start inside it.
                searchFrom = methodStart + METHOD_PREFIX.length();
                continue;
            }
            String mapped = table.find(method.value);
            if (mapped == null) {
                // Well-formed but absent from the table, so the whole identifier is kept verbatim.
                searchFrom = method.end;
                continue;
            }
            if (result == null) {
                result = new StringBuilder(text.length());
            }
            result.append(text, copiedUntil, methodStart).append(mapped);
            // A trailing $mixinlite$scope$<digits> is dropped along with the identifier, so
            // "m_5_$mixinlite$scope$12" becomes just the mapped name.
            copiedUntil = scopeEnd(text, method.end);
            searchFrom = copiedUntil;
        }
        if (result == null) {
            return text;
        }
        return result.append(text, copiedUntil, text.length()).toString();
    }

    /**
     * Parses the digits after "m_" and requires a closing '_'. For example, "m_8647_" gives value
     * 8647 and an end just past the underscore. It returns null for no digits, a missing '_', or a
     * value above MAX_METHOD_ID.
     */
    private static MethodId methodId(String text, int start) {
        int cursor = start + METHOD_PREFIX.length();
        if (cursor >= text.length() || !isDigit(text.charAt(cursor))) {
            return null;
        }
        int value = 0;
        while (cursor < text.length() && isDigit(text.charAt(cursor))) {
            int digit = text.charAt(cursor) - '0';
            // Overflow-safe bound check: with value 100000 and digit 1, (1000000-1)/10 = 99999 <
            // 100000, so 1000001 is rejected, while digit 0 gives 100000, which passes and allows
            // exactly 1000000.
            if (value > (MAX_METHOD_ID - digit) / 10) {
                return null;
            }
            value = value * 10 + digit;
            cursor++;
        }
        if (cursor >= text.length() || text.charAt(cursor) != '_') {
            return null;
        }
        return new MethodId(value, cursor + 1);
    }

    private static boolean hasMinecraftOwner(String text, int methodStart) {
        int separator = methodStart - 1;
        if (separator < 0 || text.charAt(separator) != '.' && text.charAt(separator) != '#') {
            return false;
        }
        // The owner begins after the last " -> " before the separator, or at index 0 if there is
        // none, so in "x -> net.minecraft.Foo.m_1_" matching starts at "net.".
        int owner = text.lastIndexOf(" -> ", separator);
        owner = owner < 0 ? 0 : owner + 4;
        return text.regionMatches(owner, MINECRAFT_OWNER, 0, MINECRAFT_OWNER.length());
    }

    /**
     * Returns methodEnd unless the scope suffix is followed by at least one digit, so a bare
     * suffix is left in the output.
     */
    private static int scopeEnd(String text, int methodEnd) {
        if (!text.startsWith(SCOPE_SUFFIX, methodEnd)) {
            return methodEnd;
        }
        int cursor = methodEnd + SCOPE_SUFFIX.length();
        int digitsStart = cursor;
        while (cursor < text.length() && isDigit(text.charAt(cursor))) {
            cursor++;
        }
        return cursor == digitsStart ? methodEnd : cursor;
    }

    private static boolean isDigit(char value) {
        return value >= '0' && value <= '9';
    }

    private static Table load() {
        // Any missing resource, I/O error or validation failure lands in the catch and degrades to
        // an empty table instead of failing class initialisation.
        try (InputStream resource = MinecraftMethodNameResolver.class.getResourceAsStream(RESOURCE)) {
            if (resource == null) {
                throw new FileNotFoundException(RESOURCE);
            }
            return read(resource);
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Unable to load Minecraft method mappings; copied JFR stacks will use runtime names", exception);
            return Table.empty();
        }
    }

    /**
     * Layout: a magic int, six size ints, then the presence longs, page rank ints, name reference
     * shorts, dictionarySize+1 offset ints and the name bytes. Any byte past the end is rejected,
     * as is a short read.
     */
    static Table read(InputStream input) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(input))) {
            if (data.readInt() != MAGIC) {
                throw new IOException("Invalid Minecraft method mapping header");
            }
            int entries = data.readInt();
            int dictionarySize = data.readInt();
            int maxId = data.readInt();
            int wordCount = data.readInt();
            int pageCount = data.readInt();
            int nameBytes = data.readInt();
            validateSizes(entries, dictionarySize, maxId, wordCount, pageCount, nameBytes);
            long[] presence = new long[wordCount];
            int[] pageRanks = new int[pageCount];
            short[] nameReferences = new short[entries];
            int[] nameOffsets = new int[dictionarySize + 1];
            for (int index = 0; index < presence.length; index++) {
                presence[index] = data.readLong();
            }
            for (int index = 0; index < pageRanks.length; index++) {
                pageRanks[index] = data.readInt();
            }
            for (int index = 0; index < nameReferences.length; index++) {
                nameReferences[index] = data.readShort();
            }
            for (int index = 0; index < nameOffsets.length; index++) {
                nameOffsets[index] = data.readInt();
            }
            byte[] names = data.readNBytes(nameBytes);
            if (names.length != nameBytes || data.read() != -1) {
                throw new IOException("Truncated or trailing Minecraft method mapping data");
            }
            validateContents(presence, pageRanks, nameReferences, nameOffsets, dictionarySize, entries, nameBytes);
            return new Table(presence, pageRanks, nameReferences, nameOffsets, names);
        }
    }

    private static void validateSizes(int entries, int dictionarySize, int maxId, int wordCount,
            int pageCount, int nameBytes) throws IOException {
        // The dictionary cap of 65535 matches the unsigned-short references. Presence needs one
        // 64-bit word per 64 ids and one page per four words: for maxId 130 that gives wordCount 3
        // and pageCount 1.
        if (entries <= 0 || entries > MAX_ENTRIES
                || dictionarySize <= 0 || dictionarySize > Short.MAX_VALUE * 2 + 1
                || maxId < 0 || maxId > MAX_METHOD_ID
                || wordCount != (maxId >>> 6) + 1
                || pageCount != (wordCount + 3) >>> 2
                || nameBytes <= 0 || nameBytes > MAX_NAME_BYTES) {
            throw new IOException("Invalid Minecraft method mapping sizes");
        }
    }

    private static void validateContents(long[] presence, int[] pageRanks, short[] nameReferences,
            int[] nameOffsets, int dictionarySize, int entries, int nameBytes) throws IOException {
        // Each stored page rank must equal the count of set bits in all earlier words, and the
        // final total must equal entries. Together these let find index nameReferences without
        // range errors.
        int rank = 0;
        for (int page = 0; page < pageRanks.length; page++) {
            if (pageRanks[page] != rank) {
                throw new IOException("Invalid Minecraft method mapping rank index");
            }
            int limit = Math.min(presence.length, (page + 1) << 2);
            for (int word = page << 2; word < limit; word++) {
                rank += Long.bitCount(presence[word]);
            }
        }
        if (rank != entries || nameOffsets[0] != 0 || nameOffsets[nameOffsets.length - 1] != nameBytes) {
            throw new IOException("Invalid Minecraft method mapping contents");
        }
        for (short reference : nameReferences) {
            if (Short.toUnsignedInt(reference) >= dictionarySize) {
                throw new IOException("Invalid Minecraft method name reference");
            }
        }
        // Offsets must be non-decreasing and within the name bytes, so each dictionary slice
        // offsets[i]..offsets[i+1] is valid, empty slices included.
        for (int index = 1; index < nameOffsets.length; index++) {
            if (nameOffsets[index] < nameOffsets[index - 1] || nameOffsets[index] > nameBytes) {
                throw new IOException("Invalid Minecraft method name offsets");
            }
        }
    }

    private static final class LazyTable {
        private static final Table VALUE = MinecraftMethodNameResolver.load();
    }

    static final class Table {
        private final long[] presence;
        private final int[] pageRanks;
        private final short[] nameReferences;
        private final int[] nameOffsets;
        private final byte[] names;

        private Table(long[] presence, int[] pageRanks, short[] nameReferences, int[] nameOffsets, byte[] names) {
            this.presence = presence;
            this.pageRanks = pageRanks;
            this.nameReferences = nameReferences;
            this.nameOffsets = nameOffsets;
            this.names = names;
        }

        private static Table empty() {
            // With no presence words, find returns null for every id. The single offset keeps the
            // offsets array at dictionary size plus one.
            return new Table(new long[0], new int[0], new short[0], new int[] { 0 }, new byte[0]);
        }

        // Presence bitmap with a rank per page of four words; the rank gives the index into nameReferences.
        String find(int id) {
            // Worked example for id 300: word 4, bit 44, page 300>>>8 = 1, since each page covers
            // 256 ids. The loop over words 4..3 adds nothing, so the ordinal is pageRanks[1] plus
            // the set bits below bit 44 of word 4.
            int wordIndex = id >>> 6;
            if (id < 0 || wordIndex >= presence.length) {
                return null;
            }
            long bit = 1L << (id & 63);
            long word = presence[wordIndex];
            if ((word & bit) == 0L) {
                return null;
            }
            int page = id >>> 8;
            int ordinal = pageRanks[page];
            for (int index = page << 2; index < wordIndex; index++) {
                ordinal += Long.bitCount(presence[index]);
            }
            ordinal += Long.bitCount(word & (bit - 1L));
            int name = Short.toUnsignedInt(nameReferences[ordinal]);
            return new String(names, nameOffsets[name], nameOffsets[name + 1] - nameOffsets[name], StandardCharsets.UTF_8);
        }
    }

    private record MethodId(int value, int end) {
    }
}
