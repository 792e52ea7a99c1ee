/*
 * Holds one SIM's slot number, identifier, display name and color.
 */
package es.syberex.allocy.core.Models;

public class Sim {

    /**
     * Set only by the constructors; there is no setter for it.
     */
    private int slotSim;
    private String IccId;
    private String name;
    private int color;

    public Sim(int slot, String id, String name, int color) {
        this.slotSim = slot;
        this.IccId = id;
        this.name = name;
        this.color = color;
    }

    /**
     * Only the identifier is supplied: the slot is set to 1, the name stays null and the color
     * stays 0.
     */
    public Sim(String IccId) {
        this.IccId = IccId;
        this.slotSim = 1;
    }

    public int getSlotSim() {
        return slotSim;
    }

    public String getIccId() {
        return IccId;
    }

    public void setIccId(String iccId) {
        IccId = iccId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
