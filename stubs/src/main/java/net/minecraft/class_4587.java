// Stand-in for Minecraft 1.21.1 (intermediary name class_4587 = MatrixStack / PoseStack): only what MelvaVo calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of translations; class_332 offsets everything it draws by the top one (z only orders, so it is kept but unused). */
public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new float[3]);
    }

    /** push */
    public void method_22903() {
        stack.push(stack.peek().clone());
    }

    /** pop */
    public void method_22909() {
        // Unlike the game, popping the only entry is ignored here.
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    // host side: the current translation along x and y, used by class_332
    float x() {
        return stack.peek()[0];
    }

    float y() {
        return stack.peek()[1];
    }
}
