// Stand-in for mreram's showcaseview (JitPack only, not served here): where GuideView puts its
// message. auto: below the target when the target is in the upper half of the screen, else above.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum Gravity {
    auto
}
