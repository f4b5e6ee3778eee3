/*
 * Keeps a persistent registry of accounts that have connected, keyed by stripped account id, with
 * each account's current username, the names it has used and its administrator and banned flags.
 * The constructor loads the registry from a properties file. Each call that changes state
 * (remember, setAdministrator, setBanned) rewrites the whole file through a temporary sibling and
 * a move. Lookups accept either an account id or a name: an exact id match is tried first, then
 * current usernames and then past names, both ignoring case. Every public method except the
 * constructor is synchronized on the instance, so the map is read and written only under that
 * lock.
 */
package com.weldanix.multiplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public final class DedicatedAccessControl {
    /**
     * Upper bound for the record count read from the file; the count is clamped into 0..100000
     * before the load loop runs.
     */
    private static final int MAX_RECORDS = 100_000;

    private final Path file;
    /**
     * Keyed by stripped account id. Insertion order is kept, so save writes records in a stable
     * index order, and the name scans in findEntry return the earliest-added entry when two
     * accounts share a name.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public DedicatedAccessControl(Path file) throws IOException {
        // Making the path absolute means file.getParent() in save names a real directory even when
        // a bare filename such as "access.properties" is passed in.
        this.file = file.toAbsolutePath().normalize();
        load();
    }

    /**
     * Records a connection; a blank id or name is ignored. On a rename, the old username moves
     * into the aliases. For example, id "a1" known as "Alex" connecting as "Sam" ends with
     * username "Sam" and aliases {Alex, Sam}. The file is rewritten only when something changed,
     * so repeated connects under the same name cause no disk write.
     */
    public synchronized void remember(String accountId, String username) throws IOException {
        String normalizedAccountId = normalize(accountId);
        String normalizedUsername = normalize(username);
        if (normalizedAccountId.isBlank() || normalizedUsername.isBlank()) {
            return;
        }
        Entry entry = entries.get(normalizedAccountId);
        boolean changed = false;
        if (entry == null) {
            entry = new Entry(normalizedAccountId, normalizedUsername);
            entries.put(normalizedAccountId, entry);
            changed = true;
        } else if (!entry.username.equals(normalizedUsername)) {
            if (!entry.username.isBlank()) {
                entry.aliases.add(entry.username);
            }
            entry.username = normalizedUsername;
            changed = true;
        }
        // The current name is always kept among the aliases as well; add returns false when it is
        // already there, so it alone does not trigger a save.
        if (entry.aliases.add(normalizedUsername)) {
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    /**
     * Unknown, null or blank ids yield false; the id must match exactly after stripping.
     */
    public synchronized boolean isAdministrator(String accountId) {
        Entry entry = entries.get(normalize(accountId));
        return entry != null && entry.administrator;
    }

    public synchronized boolean isBanned(String accountId) {
        Entry entry = entries.get(normalize(accountId));
        return entry != null && entry.banned;
    }

    /**
     * Returns a snapshot, so callers never hold the mutable Entry; its alias set comes from
     * Set.copyOf and is unmodifiable.
     */
    public synchronized Optional<AccountRecord> find(String usernameOrAccountId) {
        Entry entry = findEntry(usernameOrAccountId);
        return entry == null ? Optional.empty() : Optional.of(entry.snapshot());
    }

    /**
     * An unknown player fails, and a request that changes nothing succeeds without writing.
     * Otherwise the flag is set before save, so if save throws an IOException the in-memory flag
     * stays changed while the file keeps the old value.
     */
    public synchronized ActionResult setAdministrator(String usernameOrAccountId, boolean administrator)
            throws IOException {
        Entry entry = findEntry(usernameOrAccountId);
        if (entry == null) {
            return ActionResult.failure("Player is not known. They must connect to this server at least once first.");
        }
        if (entry.administrator == administrator) {
            return ActionResult.success(entry.snapshot(), entry.username
                    + (administrator ? " is already a server administrator." : " is not a server administrator."));
        }
        entry.administrator = administrator;
        save();
        return ActionResult.success(entry.snapshot(),
                administrator
                        ? "Granted server administrator status to " + entry.username + "."
                        : "Removed server administrator status from " + entry.username + ".");
    }

    /**
     * Same flow as setAdministrator, applied to the banned flag.
     */
    public synchronized ActionResult setBanned(String usernameOrAccountId, boolean banned) throws IOException {
        Entry entry = findEntry(usernameOrAccountId);
        if (entry == null) {
            return ActionResult.failure("Player is not known. They must connect to this server at least once first.");
        }
        if (entry.banned == banned) {
            return ActionResult.success(entry.snapshot(),
                    entry.username + (banned ? " is already banned." : " is not banned."));
        }
        entry.banned = banned;
        save();
        return ActionResult.success(entry.snapshot(),
                banned ? "Banned " + entry.username + "." : "Unbanned " + entry.username + ".");
    }

    /**
     * Tries the exact account id first, then current usernames, then aliases, with both name scans
     * ignoring case. For example, "sam" returns the entry whose id is "sam" if one exists;
     * otherwise the first entry currently named "Sam"; otherwise the first entry that once used
     * "SAM". Null or blank input returns null.
     */
    private Entry findEntry(String usernameOrAccountId) {
        String lookup = normalize(usernameOrAccountId);
        if (lookup.isBlank()) {
            return null;
        }
        Entry accountMatch = entries.get(lookup);
        if (accountMatch != null) {
            return accountMatch;
        }
        // Current names are scanned before aliases, so an account now called X wins over another
        // account that only used X in the past.
        for (Entry entry : entries.values()) {
            if (entry.username.equalsIgnoreCase(lookup)) {
                return entry;
            }
        }
        for (Entry entry : entries.values()) {
            for (String alias : entry.aliases) {
                if (alias.equalsIgnoreCase(lookup)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * A missing file leaves the registry empty. Records whose id or username is blank or cannot be
     * decoded are skipped. A later record with the same account id replaces an earlier one through
     * put.
     */
    private void load() throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        // A missing or non-numeric count becomes 0, and a negative count also clamps to 0, so
        // nothing is loaded in those cases.
        int count = parseInt(properties.getProperty("count"), 0);
        count = Math.max(0, Math.min(MAX_RECORDS, count));
        for (int index = 0; index < count; index++) {
            String prefix = "player." + index + '.';
            String accountId = decode(properties.getProperty(prefix + "account", ""));
            String username = decode(properties.getProperty(prefix + "username", ""));
            if (accountId.isBlank() || username.isBlank()) {
                continue;
            }
            Entry entry = new Entry(accountId, username);
            String encodedAliases = properties.getProperty(prefix + "aliases", "");
            if (!encodedAliases.isBlank()) {
                // Splitting on commas is unambiguous because the Base64url alphabet contains no
                // comma.
                for (String encodedAlias : encodedAliases.split(",")) {
                    String alias = decode(encodedAlias);
                    if (!alias.isBlank()) {
                        entry.aliases.add(alias);
                    }
                }
            }
            // Restores the rule that the current username is also an alias, even if the stored
            // alias list left it out.
            entry.aliases.add(username);
            // parseBoolean treats anything other than "true" (in any case) as false, so a missing
            // or garbled flag means not an administrator and not banned.
            entry.administrator = Boolean.parseBoolean(properties.getProperty(prefix + "administrator", "false"));
            entry.banned = Boolean.parseBoolean(properties.getProperty(prefix + "banned", "false"));
            entries.put(accountId, entry);
        }
    }

    /**
     * Writes records as player.0 to player.(n-1) with count n, so load reads back exactly these
     * indices. The data goes to "<name>.tmp" first and is then moved over the target. An atomic
     * replace is tried first, with a plain replacing move used when the filesystem does not
     * support it.
     */
    private void save() throws IOException {
        Properties properties = new Properties();
        int index = 0;
        for (Entry entry : entries.values()) {
            String prefix = "player." + index + '.';
            properties.setProperty(prefix + "account", encode(entry.accountId));
            properties.setProperty(prefix + "username", encode(entry.username));
            // Each alias is encoded and the results are joined with commas; an empty alias set is
            // stored as "".
            properties.setProperty(prefix + "aliases", entry.aliases.stream()
                    .map(DedicatedAccessControl::encode)
                    .reduce((left, right) -> left + ',' + right)
                    .orElse(""));
            properties.setProperty(prefix + "administrator", Boolean.toString(entry.administrator));
            properties.setProperty(prefix + "banned", Boolean.toString(entry.banned));
            index++;
        }
        // Written after the loop, so count equals the number of records just stored.
        properties.setProperty("count", Integer.toString(index));
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Voxel 2 dedicated server access control");
        }
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Strips the value and encodes its UTF-8 bytes as unpadded Base64url. The output uses only
     * letters, digits, '-' and '_', so it never contains the comma separator.
     */
    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(normalize(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Input that is not valid Base64 returns "", which load treats as blank and skips. A null or
     * blank input also decodes to "".
     */
    private static String decode(String value) {
        try {
            return normalize(new String(Base64.getUrlDecoder().decode(normalize(value)), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Returns the fallback when the value is missing or not a valid int.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip();
    }

    /**
     * Immutable view of one account, as returned to callers.
     */
    public record AccountRecord(String accountId, String username, Set<String> aliases,
            boolean administrator, boolean banned) {
    }

    /**
     * account is null only on failure; message holds the text to show in either case.
     */
    public record ActionResult(boolean successful, String message, AccountRecord account) {
        private static ActionResult success(AccountRecord account, String message) {
            return new ActionResult(true, message, account);
        }

        private static ActionResult failure(String message) {
            return new ActionResult(false, message, null);
        }
    }

    /**
     * Mutable per-account state inside the registry. accountId never changes, while username is
     * replaced when the account renames.
     */
    private static final class Entry {
        private final String accountId;
        private final LinkedHashSet<String> aliases = new LinkedHashSet<>();
        private String username;
        private boolean administrator;
        private boolean banned;

        private Entry(String accountId, String username) {
            this.accountId = accountId;
            this.username = username;
        }

        /**
         * Copies the aliases so later renames do not alter a record that was already returned.
         */
        private AccountRecord snapshot() {
            return new AccountRecord(accountId, username, Set.copyOf(aliases), administrator, banned);
        }
    }
}
