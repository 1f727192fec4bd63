/*
 * The known failure kinds: a missing datapipe.properties, wrong settings in it, or an unreachable
 * database, each with fixed message text.
 */
package sbt.datapipe.exceptions;

public enum DatapipeExceptionMsg {
	NOCONFIGFILE,
	WRONGCONFIG,
	NODATABASE;


	
	public String getMessage(){
		switch (this) {
		case  NOCONFIGFILE:
			return "Файл datapipe.properties не найден";
		case  WRONGCONFIG:
			return "Не указаны верные настройки в datapipe.properties";
		case NODATABASE:
			return "База данных недоступна";
		default:
			return "Неизвестная ошибка";
		}
	}

}
