// Placeholder: the members GameCanvas uses, no behaviour yet.
public class Animation { public void load(String f) {} public void setPosition(int a,int b) {} public void prepare() {} public void setup(String f) {} public void setup(int a,int b) {} public void begin() {} }
