/*
 * Pairs a name with a modulus and a phase value as boxed Doubles; all three are set by the
 * constructor and only read afterwards.
 */
package it.sellevan.app.core;

public class SteinmetzItem {

    private String name;
    private Double modulo;
    private Double fase;

    public SteinmetzItem(String name, Double modulo, Double fase) {
        this.name = name;
        this.modulo = modulo;
        this.fase = fase;
    }

    public String getName() {
        return name;
    }

    public Double getModulo() {
        return modulo;
    }

    public Double getFase() {
        return fase;
    }
}
