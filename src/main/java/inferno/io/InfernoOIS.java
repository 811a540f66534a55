package inferno.io;

import java.io.ObjectInputStream;

public class InfernoOIS extends ObjectInputStream {
}
