// Stand-in for Minecraft's Component: chat text, literal or by translation key.
package net.minecraft.network.chat;

public interface Component {
    /** The text as shown; a translatable component shows its key. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key);
    }
}
