// Stand-in for mreram's showcaseview (JitPack only, not served here): what closes a GuideView.
// anywhere: a touch anywhere on the screen.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    anywhere
}
