/*
 * Holds an immutable, insertion-ordered map from ref name to resolved ref and derives new maps
 * from it: filtered, grouped by object id, prefix-stripped, merged or with deltas applied. New
 * maps are assembled through the nested Builder. Its LinkedHashMap keeps first-insertion order and
 * lets a later add of the same name replace the value, and build copies it into a fresh
 * unmodifiable instance. diff and applyRefDeltas are paired: diff lists the GxRefDelta changes
 * from this map to another, using the zero id for a missing ref, and applyRefDeltas replays such
 * deltas onto a map.
 */
package org.tmatesoft.git.ref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public class GxRefMap implements Iterable<GxResolvedRef> {
    public static final GxRefMap EMPTY = new GxRefMap(Collections.<String, GxResolvedRef>emptyMap());
    @NotNull
    private final Map<String, GxResolvedRef> refs;

    @NotNull
    public static GxRefMap readFrom(@NotNull InputStream is) throws GxException {
        // One GxResolvedRef per line, decoded with the platform default charset. A later line with
        // the same name replaces the earlier value but keeps its position, and the stream is not
        // closed here.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        Map<String, GxResolvedRef> refs = new LinkedHashMap<>();
        while (true) {
            String line;
            try {
                line = br.readLine();
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
            if (line == null) {
                return new GxRefMap(refs);
            }
            GxResolvedRef resolvedRef = GxResolvedRef.fromString(line);
            refs.put(resolvedRef.getName(), resolvedRef);
        }
    }

    public static GxRefMap create(Map<String, Ref> refs) {
        Map<String, GxResolvedRef> map = new LinkedHashMap<>();
        for (Map.Entry<String, Ref> entry : refs.entrySet()) {
            // Entries are keyed by the resolved ref's own name, not by the key of the input map.
            GxResolvedRef resolvedRef = GxResolvedRef.fromRef(entry.getValue());
            map.put(resolvedRef.getName(), resolvedRef);
        }
        return new GxRefMap(map);
    }

    public GxRefMap(@Nullable Map<String, GxResolvedRef> refs) {
        // Copying before wrapping means later changes to the caller's map or to a Builder do not
        // show through; null becomes an empty map.
        this.refs = refs == null ? Collections.<String, GxResolvedRef>emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(refs));
    }

    public boolean isEmpty() {
        return refs.isEmpty();
    }

    @NotNull
    public GxRefMap filterBy(@NotNull Predicate<GxResolvedRef> predicate) {
        Builder builder = new Builder();
        refs.values().stream()
                .filter(predicate)
                .forEach(builder::addRef);
        return builder.build();
    }

    @NotNull
    public GxRefMap filterByPrefix(@NotNull String prefix) {
        Builder builder = new Builder();
        refs.values().stream()
                .filter(ref -> ref.getName().startsWith(prefix))
                .forEach(builder::addRef);
        return builder.build();
    }

    @NotNull
    public Map<String, GxResolvedRef> getRefs() {
        return refs;
    }

    @Nullable
    public GxResolvedRef getRef(@NotNull String name) {
        return refs.get(name);
    }

    @Nullable
    public ObjectId getObjectId(@NotNull String name) {
        GxResolvedRef ref = refs.get(name);
        if (ref == null) {
            return null;
        }
        return ref.getObjectId();
    }

    @NotNull
    public GxRefMap getRefsOnCommit(@NotNull ObjectId objectId) {
        Builder builder = new Builder();
        // Refs are matched by object id equality, and the result keeps this map's order.
        for (GxResolvedRef ref : refs.values()) {
            if (objectId.copy().equals(ref.getObjectId())) {
                builder.addRef(ref);
            }
        }
        return builder.build();
    }

    @NotNull
    public Map<ObjectId, GxRefMap> reverseMap() {
        // Groups refs by object id. For example, main→X, dev→Y, tag→X gives {X: main, tag; Y:
        // dev}, with keys in first-seen order.
        Map<ObjectId, GxRefMap.Builder> builders = new LinkedHashMap<>(refs.size());
        for (GxResolvedRef ref : refs.values()) {
            GxRefMap.Builder builder = builders.computeIfAbsent(ref.getObjectId(), k -> new GxRefMap.Builder());
            builder.addRef(ref);
        }
        Map<ObjectId, GxRefMap> result = new LinkedHashMap<>(builders.size());
        for (Map.Entry<ObjectId, Builder> e : builders.entrySet()) {
            result.put(e.getKey(), e.getValue().build());
        }
        return result;
    }

    @NotNull
    public List<GxRefDelta> diff(@NotNull GxRefMap newRefs) {
        GxRefMap oldRefs = this;
        // Old names come first, then names found only in the new map. Example: old {a→X, b→Y} and
        // new {a→Z, c→W} yield a X→Z, b Y→zero (a deletion) and c zero→W (an addition); a ref
        // equal on both sides yields nothing.
        Set<String> allRefNames = new LinkedHashSet<>();
        for (GxResolvedRef oldRef : oldRefs) {
            allRefNames.add(oldRef.getName());
        }
        for (GxResolvedRef newRef : newRefs) {
            allRefNames.add(newRef.getName());
        }
        List<GxRefDelta> result = new ArrayList<>(allRefNames.size());
        for (String refName : allRefNames) {
            ObjectId oldObjectId = oldRefs.getObjectIdOrZero(refName);
            ObjectId newObjectId = newRefs.getObjectIdOrZero(refName);
            GxRefDelta refDelta = new GxRefDelta(refName, oldObjectId, newObjectId);
            if (!refDelta.isNoChange()) {
                result.add(refDelta);
            }
        }
        // The list is unmodifiable, so callers must copy it before changing it.
        return Collections.unmodifiableList(result);
    }

    /**
     * The zero id stands for an absent ref, which lets diff express additions and deletions as
     * ordinary deltas.
     */
    @NotNull
    public ObjectId getObjectIdOrZero(@NotNull String name) {
        GxResolvedRef ref = refs.get(name);
        if (ref == null) {
            return ObjectId.zeroId();
        }
        return ref.getObjectId();
    }

    @Override
    public int hashCode() {
        return refs.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxRefMap that = (GxRefMap) o;
        // Map equality ignores order, so maps with the same entries in different orders are equal.
        return refs.equals(that.refs);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (GxResolvedRef resolvedRef : refs.values()) {
            buffer.append(resolvedRef.toString());
            buffer.append('\n');
        }
        return buffer.toString();
    }

    @NotNull
    @Override
    public Iterator<GxResolvedRef> iterator() {
        return refs.values().iterator();
    }

    @NotNull
    public Stream<GxResolvedRef> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    @NotNull
    public Set<String> getRefNames() {
        // A view of the unmodifiable map's keys, in insertion order.
        return refs.keySet();
    }

    public Collection<ObjectId> getAllObjectIds() {
        // Distinct ids in first-seen order, so several refs on one commit contribute a single
        // entry.
        LinkedHashSet<ObjectId> objectIds = new LinkedHashSet<>(refs.size());
        for (GxResolvedRef ref : refs.values()) {
            objectIds.add(ref.getObjectId());
        }
        return objectIds;
    }

    @NotNull
    public GxRefMap stripPrefix(@NotNull String prefix) {
        // Normalising to a trailing slash makes stripping match whole path segments. With prefix
        // "refs/heads", "refs/heads/main" becomes "main", while "refs/headsx" and "refs/heads"
        // itself are left out.
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        Builder builder = new Builder();
        for (GxResolvedRef ref : this) {
            if (ref.getName().startsWith(prefix)) {
                builder.addRef(ref.getName().substring(prefix.length()), ref.getObjectId());
            }
        }
        return builder.build();
    }

    @NotNull
    public GxRefMap applyRefDeltas(Collection<GxRefDelta> refDeltas) {
        GxRefMap.Builder builder = new Builder();
        for (GxResolvedRef ref : refs.values()) {
            builder.addRef(ref);
        }
        // Deltas apply in order against the current contents, without checking their old id. A
        // deletion removes the name; every other delta, including one with both ids zero, sets the
        // name to the new id and appends it if absent.
        for (GxRefDelta refDelta : refDeltas) {
            if (refDelta.isDeletion()) {
                builder.removeRef(refDelta.getRefName());
            } else {
                builder.addRef(refDelta.getRefName(), refDelta.getNewObjectId());
            }
        }
        return builder.build();
    }

    @NotNull
    public GxRefMap mergeWith(@NotNull GxRefMap otherRefs) {
        // When one side is empty, the other instance is returned as is and no copy is made.
        if (otherRefs.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return otherRefs;
        }
        GxRefMap.Builder builder = new GxRefMap.Builder();
        for (GxResolvedRef ref : this) {
            builder.addRef(ref);
        }
        // On shared names the refs of otherRefs win, since they are added last.
        for (GxResolvedRef otherRef : otherRefs) {
            builder.addRef(otherRef);
        }
        return builder.build();
    }

    public static class Builder {
        private final Map<String, GxResolvedRef> refs = new LinkedHashMap<>();

        public Builder addRef(GxResolvedRef ref) {
            this.refs.put(ref.getName(), ref);
            return this;
        }

        public Builder addRef(@NotNull String ref, @NotNull ObjectId objectId) {
            this.refs.put(ref, new GxResolvedRef(ref, objectId.copy()));
            return this;
        }

        public Builder addAll(GxRefMap newRefs) {
            this.refs.putAll(newRefs.getRefs());
            return this;
        }

        public Builder removeRef(@NotNull String ref) {
            this.refs.remove(ref);
            return this;
        }

        public boolean isEmpty() {
            return this.refs.isEmpty();
        }

        /**
         * Each build copies the current contents, so the builder can keep changing without
         * affecting maps already built.
         */
        public GxRefMap build() {
            return new GxRefMap(refs);
        }
    }
}
