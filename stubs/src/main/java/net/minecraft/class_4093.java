// Stand-in for Minecraft 1.21.1 (intermediary name class_4093 = ReentrantThreadExecutor / ReentrantBlockableEventLoop): only what MelvaVo calls.
package net.minecraft;

public abstract class class_4093<R extends Runnable> extends class_1255<R> {
    protected class_4093() {
    }
}
