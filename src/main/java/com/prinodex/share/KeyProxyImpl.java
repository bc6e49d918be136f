/*
 * Serves as a dynamic-proxy invocation handler that turns interface getters and setters into reads
 * and writes of the fields of a Key. Each call first works out its DataDict field from a
 * @DictionaryField annotation or from the method name. A getter then parses the field's text with
 * that field's Format, and a setter passes its first argument to the Key.
 */
package com.prinodex.share;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.Format;

public class KeyProxyImpl implements InvocationHandler {

	private Key key;

	public KeyProxyImpl(Key key) {
		this.key = key;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// With no Key, every call returns null, or the default of a primitive return type, before any field lookup.
		if (key == null) {
			Class<?> type = method.getReturnType();
			if (type.isPrimitive() && type != void.class)
				return Array.get(Array.newInstance(type, 1), 0);
			return null;
		}
		// The field is resolved before the method name is checked, so a method matching no field
		// fails here even when it is neither a getter nor a setter.
		DataDict field = findField(method);
		String name = method.getName();
		if (name.startsWith("get")) {
			String fieldValue = key.getFieldText(field);
			// Missing or empty text gives the field's own empty value and is never passed to the
			// parser.
			if (fieldValue == null || fieldValue.length() == 0)
				return field.getEmptyValue();
			Format fmt = field.getFormat();
			Object result = fmt.parseObject(fieldValue);
			return result;
		} else if (name.startsWith("set")) {
			key.setField(field, args[0]);
			return null;
		} else {
			throw new RuntimeException("Can't call method " + name + " through proxy");
		}
	}

	/**
	 * The annotation takes precedence; otherwise the first three characters are dropped and the
	 * rest must match an enum constant exactly, so getBackupDate looks up BackupDate.
	 */
	private DataDict findField(Method method) {
		DictionaryField dfield = method.getAnnotation(DictionaryField.class);
		if (dfield != null) {
			return dfield.value();
		}
		String name = method.getName();
		if (name.length() > 3) {
			String sfield = name.substring(3);
			DataDict field = DataDict.valueOf(sfield);
			if (null != field)
				return field;
			else
				throw new RuntimeException("No DataDict field " + sfield);
		} else {
			throw new RuntimeException("No DataDict field discovered from interface method " + name);
		}
	}

}
