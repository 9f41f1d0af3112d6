package com.garvirel.deathinventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Encodes one ItemStack as Base64 text through the server's object streams, so the item keeps its
 * whole state (material, amount, name, lore) inside the JSON records.
 */
public final class ItemStackAdapter {

    private ItemStackAdapter() {}

    /** Returns null when the item cannot be encoded; callers then drop that slot. */
    public static String serialize(ItemStack item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream closes at the end of the try, flushing its buffer, so the bytes are read only
        // after that.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (IOException e) {
            return null;
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Returns null when the text is not an encoded item, for example a hand-edited file; callers skip it. */
    public static ItemStack deserialize(String data) {
        // IllegalArgumentException covers text that is not Base64; ClassCastException covers an
        // object that is not an ItemStack.
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }
}
