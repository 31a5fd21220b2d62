/*
 * Declares no members; subclasses extend b1_2 and implement c0_2 at once.
 */
package app.dispatch;

import p5.b1_2;
import p5.c0_2;

public abstract class BaseTask extends b1_2 implements c0_2 {
}
