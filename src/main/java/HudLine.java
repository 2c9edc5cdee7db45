/**
 * HUD 横幅队列中的一条：排好版的文字，以及它所属的界面（null 表示任何界面都显示）。
 */
public final class HudLine extends TextRenderer
{
	public Renderable target;
}
