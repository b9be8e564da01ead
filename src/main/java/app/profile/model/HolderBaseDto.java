/*
 * JSON model for a holder element that nests a form set, an input slide and lists of
 * SlideHolderDto entries, so holders can contain further holders. Setters return this for
 * chaining, and getHolderBaseDTO returns the stored list.
 */
package app.profile.model;

import com.google.api.client.util.Key;

import java.util.List;

public final class HolderBaseDto extends SlideElementDto {

    @Key
    private FormSetDto formulaDTO;

    @Key
    private Slide input;

    @Key
    private List<SlideHolderDto> holderBaseDTO;

    @Key
    private List<SlideHolderDto> holderBaseListDTO;

    public HolderBaseDto setFormulaDTO(FormSetDto formulaDTO) {
        this.formulaDTO = formulaDTO;
        return this;
    }

    public HolderBaseDto setInput(Slide input) {
        this.input = input;
        return this;
    }

    public HolderBaseDto setHolderBaseDTO(List<SlideHolderDto> holderBaseDTO) {
        this.holderBaseDTO = holderBaseDTO;
        return this;
    }

    /**
     * Casts GenericJson's set and clone results to HolderBaseDto.
     */
    @Override
    public HolderBaseDto set(String fieldName, Object value) {
        return (HolderBaseDto) super.set(fieldName, value);
    }

    @Override
    public HolderBaseDto clone() {
        return (HolderBaseDto) super.clone();
    }

    public List<SlideHolderDto> getHolderBaseDTO() {
        return holderBaseDTO;
    }
}
