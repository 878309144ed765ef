// Stand-in for Minecraft's ChatFormatting: only stripping the § codes, as the chat shows text.
package net.minecraft;

public enum ChatFormatting {
    ;

    public static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}
