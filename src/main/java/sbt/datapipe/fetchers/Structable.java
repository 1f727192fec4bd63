package sbt.datapipe.fetchers;

/**
 * A structure that parses data and reports its result together with the result's type name.
 */
public interface  Structable {
 
	public abstract Object getResult();
	
	public abstract String typeName();
	
	public abstract void parse(Object data); 



}
