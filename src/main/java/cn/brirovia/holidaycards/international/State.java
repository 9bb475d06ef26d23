/*
 * Pairs a template id with two byte arrays; the constructor keeps the array references as given
 * and the getters return those same arrays.
 */
package cn.brirovia.holidaycards.international;

public class State {
	private int templateId;
	private byte[] picRect, textRect;
	public State(int templateId, byte[] picRect, byte[] textRect){
		this.templateId = templateId;
		this.picRect = picRect;
		this.textRect = textRect;
	}
	public int getTemplateId() {
		return templateId;
	}
	public byte[] getPicRect() {
		return picRect;
	}
	public byte[] getTextRect() {
		return textRect;
	}
	
}
