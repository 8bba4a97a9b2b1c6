/*
 * Lists the selectable visual designs, each with a German display label and a short German
 * description.
 */
package de.garvivo.mem.ui.theme

/**
 * DesignStore persists the constant names and parses them back with valueOf, so renaming one
 * resets saved choices to PLANET_GLOW.
 */
enum class LenoteDesign(val label: String, val description: String) {
    PLANET_GLOW("Planetenschimmer", "Dunkler Horizont mit violettem Leuchtrand"),
    COSMIC_NEBULA("Kosmischer Nebel", "Tiefe Blautöne mit feinen Sternen"),
    PLUM_GLOW("Pflaumenlicht", "Warmer Verlauf aus Beere und Violett"),
    MIDNIGHT_SILK("Mitternachtsseide", "Ruhiges Anthrazit mit weichem Licht"),
    EMERALD_AURORA("Smaragd-Aurora", "Grünliches Polarlicht auf dunklem Grund"),
    COPPER_ECLIPSE("Kupfer-Eclipse", "Warme Kupfertöne mit dunkler Mitte"),
    SILVER_WAVES("Silberwellen", "Kühles Blau-Grau mit sanften Lichtbahnen"),
    ORBITAL_LINES("Orbitallinien", "Feine blaue und violette Umlaufbahnen"),
    PRISM_AURORA("Prisma-Aurora", "Blaues Licht mit einem Hauch Rosa"),
    TOPOGRAPHIC_CALM("Topografische Ruhe", "Dezente Höhenlinien auf Nachtblau");
}
