package unnamed;

/**
 * The canvas keeps one instance in DialogueCanvas.sprites; the game calls none of its members.
 */
public final class Sprites {
}
