package unnamed;

public abstract class Tuple3 {

    public float x, y, z;
}
