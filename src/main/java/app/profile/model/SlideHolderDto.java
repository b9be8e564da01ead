/*
 * Wraps one slide element that may be one of several kinds, each stored under its own JSON key.
 * The instanceOf code tells which key holds the element, and getElement picks it by that code.
 */
package app.profile.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class SlideHolderDto extends GenericJson {

	@Key("instanceOf")
	private Integer instanceOf;

	@Key
	private FormSetDto formSetDTO;

	@Key
	private SlideElementDto dto;

	@Key
	private BreakDto breakDTO;

	@Key
	private DisplayDto display;

	@Key
	private Slide input;

	@Key
	private HolderBaseDto holderBase;

	@Key
	private Integer counter;

	public SlideHolderDto setDto(SlideElementDto dto) {
		this.dto = dto;
		return this;
	}

	public SlideHolderDto setBreakDTO(BreakDto breakDTO) {
		this.breakDTO = breakDTO;
		return this;
	}

	public SlideHolderDto setDisplay(DisplayDto display) {
		this.display = display;
		return this;
	}

	public SlideHolderDto setFormSetDTO(FormSetDto formSetDTO) {
		this.formSetDTO = formSetDTO;
		return this;
	}

	public SlideHolderDto setInput(Slide input) {
		this.input = input;
		return this;
	}

	public SlideHolderDto setInstanceOf(Integer instanceOf) {
		this.instanceOf = instanceOf;
		return this;
	}

	public SlideElementDto getElement() {
		// The codes are 0 for form set, 88 for break, 2 for input, 3 for display and -1 for holder
		// base; any other code gives null. instanceOf is unboxed here, so a missing instanceOf key
		// throws NullPointerException. The generic dto key is not one of the choices.
		if (instanceOf == 0) {
			return formSetDTO;
		}else if(instanceOf == 88) {
			return breakDTO;
		} else if (instanceOf == 2) {
			return input;
		} else if (instanceOf == 3) {
			return display;
		} else if(instanceOf == -1) {
			return holderBase;
		}
		return null;
	}

	@Override
	public SlideHolderDto set(String fieldName, Object value) {
		return (SlideHolderDto) super.set(fieldName, value);
	}

	@Override
	public SlideHolderDto clone() {
		return (SlideHolderDto) super.clone();
	}

	public FormSetDto getFormSetDTO() {
		return formSetDTO;
	}

	public DisplayDto getDisplay() {
		return display;
	}

	public Slide getInput() {
		return input;
	}
}
