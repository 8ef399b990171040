package udk.android.util;

public class StateObject<E1> {



	//	-----
	//	Field
	//	-----

	public E1 value;



	//	-----------
	//	Constructor
	//	-----------

	public StateObject() {

	}

	public StateObject(E1 value) {

		this.value = value;
	}



}
