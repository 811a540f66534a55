package inferno.io;

import java.io.ObjectOutputStream;

public class InfernoOOS extends ObjectOutputStream {
}
