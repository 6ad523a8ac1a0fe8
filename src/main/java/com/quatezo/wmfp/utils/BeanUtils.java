/*
 * Compares, hashes and flattens objects to a Map by reflection over the instance fields declared
 * on their runtime class. Each non-static field not marked Ignore is read through a public,
 * non-static, no-argument getter named "get" plus the capitalised field name when one exists, and
 * otherwise read directly after setAccessible. A Compare annotation, with the getter's taking
 * precedence over the field's, hands that value to an InfCompare class that is created fresh for
 * each use. Other values whose declared type is primitive or under "java." use their own equals
 * and hashCode, and the rest recurse. Arrays, collections and maps are walked element by element.
 */
package com.quatezo.wmfp.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BeanUtils {
	
  /**
   * Pluggable equality and hash for a single field value; the class named in Compare is built with
   * newInstance() on every use, so it needs an accessible no-argument constructor and keeps no
   * state between calls.
   */
  public interface InfCompare {
		boolean equalsBean(Object first, Object second);
		int hashCodeBean(Object first);
	}
  
	public static abstract class AbsCompare implements InfCompare {

		@Override
		public boolean equalsBean(Object first, Object second) {
			if (first == second) {
			  return true;
			} else if ((first == null) || (second == null)) {
				return false;
			}
			// Two non-null objects count as equal exactly when hashCodeBean gives them the same
			// int, so a subclass only has to supply the hash.
			return (hashCodeBean(first) == hashCodeBean(second));
		}
		
		@Override
		public abstract int hashCodeBean(Object first);
  }
	
	/**
	 * Read at runtime by both equalsByFields and hashCodeByFields; when the getter and the field
	 * both carry one, the getter's wins.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD, ElementType.FIELD})
	public @interface Compare {
		Class<? extends InfCompare> comparator();
	}
	
	/**
	 * On a field it drops that field everywhere; on its getter it drops the field from equality
	 * and hashing, and convertFieldsToMap then leaves the key out of the map.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD, ElementType.FIELD})
	public @interface Ignore {}
	
  /**
   * Both objects must share one runtime class. Arrays, collections and maps are compared element
   * by element. Enum constants equal only themselves. Other objects are compared over the class's
   * own declared fields only, so inherited fields play no part. Types whose name starts with
   * "java." use their own equals, and everything else recurses.
   */
  public static boolean equalsByFields(Object first, Object second) {
		boolean bIsMethod;
		Compare compare;
		Compare activeCompare;
		// The same reference, including both null, is equal; exactly one null is not.
		if (first == second) {
		  return true;
		} else if ((first == null) || (second == null)) {
			return false;
		}
		
		Class<?> theClass = first.getClass();
		// The runtime classes must match exactly, so an ArrayList never equals a LinkedList
		// holding the same items, and a subclass instance never equals its parent.
		if (theClass != second.getClass()) {
			return false;
		} else if (theClass.isArray()) {
			// Array.get boxes primitive elements, which then compare with equals.
			int length = Array.getLength(first);
			if (length != Array.getLength(second)) {
				return false;
			}
			for (int i=0; i<length; i++) {
				Object item1 = Array.get(first, i);
				Object item2 = Array.get(second, i);
				if (null == item1) {
					if (null != item2) {
						return false;
					}
				} else {
					if (null == item2) {
						return false;
					}
					Class<?> itemClass1 = item1.getClass();
					Class<?> itemClass2 = item2.getClass();
					if (itemClass1 != itemClass2) {
						return false;
					}
					// Elements are boxed here, and wrappers such as Integer have "java." class
					// names, so they take the equals branch; any other element class recurses.
					if (itemClass1.isPrimitive() || itemClass1.getName().startsWith("java.")) {
						if (!item1.equals(item2)) {
							return false;
						}
					} else {
						if (!equalsByFields(item1, item2)) {
							return false;
						}
					}
				}
			}
		} else if (Collection.class.isAssignableFrom(theClass)) {
			// Items are paired by iteration order, so lists [1, 2] and [2, 1] compare unequal.
			Collection<?> coll1 = (Collection<?>)first;
			Collection<?> coll2 = (Collection<?>)second;
			if (coll1.size() != coll2.size()) {
				return false;
			}
			if (!coll1.isEmpty()) {
				Iterator<?> iter1 = coll1.iterator();
				Iterator<?> iter2 = coll2.iterator();
				Object item1;
				Object item2;
				Class<?> itemClass1;
				Class<?> itemClass2;
				while (iter1.hasNext()) {
					item1 = iter1.next();
					item2 = iter2.next();
					if (null == item1) {
						if (null != item2) {
							return false;
						}
					} else {
						if (null == item2) {
							return false;
						}
						itemClass1 = item1.getClass();
						itemClass2 = item2.getClass();
						if (itemClass1 != itemClass2) {
							return false;
						}
						if (itemClass1.isPrimitive() || itemClass1.getName().startsWith("java.")) {
							if (!item1.equals(item2)) {
								return false;
							}
						} else {
							if (!equalsByFields(item1, item2)) {
								return false;
							}
						}
					}
				}
			}
		} else if (Map.class.isAssignableFrom(theClass)) {
			Map<?, ?> map1 = (Map<?, ?>)first;
			Map<?, ?> map2 = (Map<?, ?>)second;
			if (map1.size() != map2.size()) {
				return false;
			}
			if (!map1.isEmpty()) {
				Set<? extends Map.Entry<?, ?>> set = map1.entrySet();
				Object key1;
				Object value1;
				Object value2;
				Class<?> valueClass1;
				Class<?> valueClass2;
				for (Map.Entry<?, ?> map1Entry : set) {
			    key1 = map1Entry.getKey();
			    value1 = map1Entry.getValue();
			    // Keys are matched by the second map's own lookup, not by fields; with equal
			    // sizes, a null value in the first map also matches a key absent from the second.
			    value2 = map2.get(key1);
			    if (null == value1) {
						if (null != value2) {
							return false;
						}
					} else {
						if (null == value2) {
							return false;
						}
						valueClass1 = value1.getClass();
						valueClass2 = value2.getClass();
						if (valueClass1 != valueClass2) {
							return false;
						}
						if (valueClass1.isPrimitive() || valueClass1.getName().startsWith("java.")) {
							if (!value1.equals(value2)) {
								return false;
							}
						} else {
							if (!equalsByFields(value1, value2)) {
								return false;
							}
						}
					}
				}
			}
		} else if (first instanceof Enum) {
			// Each enum constant is a single instance, and first != second here.
			return false;
		} else {
			// Both objects share this class, so each declared field exists on both.
			Field[] thefields = theClass.getDeclaredFields();
			Method method;
			String methodName;
			for (Field curfield : thefields) {
				if (curfield.isAnnotationPresent(Ignore.class)) {
					continue;
				}
				if (Modifier.isStatic(curfield.getModifiers())) {
				  continue;
				}
				bIsMethod = false;
				Object value1 = null;
				Object value2 = null;
				compare = null;
				activeCompare = null;
				try {
					// For a field "userName" this builds "getUserName"; "is" getters are not
					// looked for, and a missing or non-public getter throws, which the catch below
					// turns into the field fallback.
					methodName = "get" + curfield.getName().substring(0, 1).toUpperCase() + curfield.getName().substring(1);
					method = theClass.getMethod(methodName);
			    if ((null != method)) { 
						if (method.isAnnotationPresent(Ignore.class)) {
							continue;
						}
						// A static getter leaves bIsMethod false, so the field itself is read
						// instead.
						if (!Modifier.isStatic(method.getModifiers())) {
							value1 = method.invoke(first);
							value2 = method.invoke(second);
							compare = method.getAnnotation(Compare.class);
							if(null != compare) {
								activeCompare = compare;
							} else {
								activeCompare = curfield.getAnnotation(Compare.class);
							}
							bIsMethod = true;
						}
			    }
			  } catch (Exception e) {
						bIsMethod = false;
				}
				// fall back to reading the field directly when no usable getter exists
				if(!bIsMethod) {
					try {
						if (!curfield.isAccessible()) {
							curfield.setAccessible(true);
						}
						value1 = curfield.get(first);
						value2 = curfield.get(second);
						activeCompare = curfield.getAnnotation(Compare.class);
					} catch (Exception e) {
						// Any failure reading a field makes the whole comparison false.
						return false;
					}
				}
				// Branching uses the field's declared type, not the value's class: a field
				// declared as Object uses equals, while one declared as an application interface
				// always recurses.
				Class<?> valueClass = curfield.getType();
				if (null == value1) {
					if (null != value2) {
						return false;
					}
				} else {
					if (null == value2) {
						return false;
					} else if (null != activeCompare) {
						// The comparator's equalsBean is called reflectively; false ends with
						// false, while true or a non-Boolean result moves on to the next field; if
						// building or calling it throws, the default comparison below runs
						// instead.
						try {
							Class<? extends InfCompare> compareClass = activeCompare.comparator();
							if (null != compareClass) {
								method = compareClass.getMethod("equalsBean", Object.class, Object.class);
								if (null != method) {
									Object result = method.invoke(compareClass.newInstance(), value1, value2);
									if ((null != result) && (result instanceof Boolean) && !((Boolean)result).booleanValue()) {
										return false;
									}
									continue;
								}
							}
						} catch (Exception e) {
						}
					}
					if ((valueClass.isPrimitive()) || valueClass.getName().startsWith("java.")) {
						if (!value1.equals(value2)) {
							return false;
						}
					} else {
						if (!equalsByFields(value1, value2)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
  
  /**
   * Folds the object into an int matching equalsByFields' rules; any exception anywhere yields 0.
   * It starts from the runtime class name's hash, so equal-looking objects of different classes
   * usually differ.
   */
  public static int hashCodeByFields(Object first) {
		Field[] thefields;
		String methodName;
		if (first == null) {
			return 0;
		}
		int hashCode;
		try {
			Class<?> theClass = first.getClass();
			hashCode = theClass.getName().hashCode();
			if (theClass.isArray()) {
				for (int i=0; i<Array.getLength(first); i++) {
					Object item = Array.get(first, i);
					if (null != item) {
						Class<?> itemClass = item.getClass();
						// Each non-null element adds as h = h*31 + classHash + elementHash, and
						// null elements add nothing; for a String array ["a"] that is h*31 +
						// String.class.hashCode() + 97. Class.hashCode() is an identity hash, so
						// these values can differ between JVM runs.
						hashCode = hashCode * 31 + itemClass.hashCode()
						  + (item == null ? 0
								: (itemClass.isPrimitive() || itemClass.getName().startsWith("java.")) ? item.hashCode()
								: hashCodeByFields(item));
					}
				}
			} else if (Collection.class.isAssignableFrom(theClass)) {
				Class<?> itemClass;
				Collection<?> coll = (Collection<?>)first;
				if (!coll.isEmpty()) {
					Iterator<?> iter = coll.iterator();
					Object item;
					while (iter.hasNext()) {
						item = iter.next();
						if (null != item) {
							itemClass = item.getClass();
							hashCode = hashCode * 31 + itemClass.hashCode()
							  + (item == null ? 0
									: (itemClass.isPrimitive() || itemClass.getName().startsWith("java.")) ? item.hashCode()
									: hashCodeByFields(item));
						}
					}
				}
			} else if (Map.class.isAssignableFrom(theClass)) {
				Map<?, ?> map = (Map<?, ?>)first;
				if (!map.isEmpty()) {
					Object item;
					Class<?> itemClass;
					Set<?> set = map.entrySet();
					for (Iterator<?> iter = set.iterator(); iter.hasNext();) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iter.next();
						item = entry.getKey();
						if (null != item) {
							itemClass = item.getClass();
							// Keys and values are each folded in as separate steps, key first, in
							// the map's iteration order.
							hashCode = hashCode * 31 + itemClass.hashCode()
							  + (item == null ? 0
									: (itemClass.isPrimitive() || itemClass.getName().startsWith("java.")) ? item.hashCode()
									: hashCodeByFields(item));
						}
						item = entry.getValue();
						if (null != item) {
							itemClass = item.getClass();
							hashCode = hashCode * 31 + itemClass.hashCode()
							  + (item == null ? 0
									: (itemClass.isPrimitive() || itemClass.getName().startsWith("java.")) ? item.hashCode()
									: hashCodeByFields(item));
						}
					}
				}
			} else if (first instanceof Enum) {
				// Constants of one enum differ by ordinal, for example 0 and 1, after the
				// class-name seed.
				hashCode = hashCode * 31 + ((Enum<?>)first).ordinal();
			} else {
				boolean bIsMethod;
				Object value = null;
				Compare compare;
				Method beanMethod;
				thefields = theClass.getDeclaredFields();
				for (Field curfield : thefields) {
					if (curfield.isAnnotationPresent(Ignore.class)) {
						continue;
					}
					if (Modifier.isStatic(curfield.getModifiers())) {
					  continue;
					}
					bIsMethod = false;
					compare = null;
					try {
						methodName = "get" + curfield.getName().substring(0, 1).toUpperCase() + curfield.getName().substring(1);
						beanMethod = theClass.getMethod(methodName);
				    if ((null != beanMethod)) { 
							if (beanMethod.isAnnotationPresent(Ignore.class)) {
								continue;
							}
							if (!Modifier.isStatic(beanMethod.getModifiers())) {
								value = beanMethod.invoke(first);
								compare = beanMethod.getAnnotation(Compare.class);
								if (null == compare) {
									compare = curfield.getAnnotation(Compare.class);
								}
								bIsMethod = true;
							}
				    }
				  } catch (Exception e) {
							bIsMethod = false;
					}
					// fall back to reading the field directly when no usable getter exists
					if(!bIsMethod) {
						try {
							if (!curfield.isAccessible()) {
								curfield.setAccessible(true);
							}
							value = curfield.get(first);
							compare = curfield.getAnnotation(Compare.class);
						} catch (Exception e) {
							// A field that can't be read makes the whole result 0, not just that
							// field's share.
							return 0;
						}
					}
					final String name = curfield.getName();
					final Class<?> valueClass = curfield.getType();
					if (null != compare) {
						try {
							Class<? extends InfCompare> compareClass = compare.comparator();
							if (null != compareClass) {
								Method method;
								method = compareClass.getMethod("hashCodeBean", Object.class);
								if (null != method) {
									final Object result = method.invoke(compareClass.newInstance(), value);
									if ((null != result) && (result instanceof Integer)) {
										// The comparator's hash is folded in with the field name,
										// as h = h*31 + name.hashCode() + result.
										hashCode = hashCode * 31 + name.hashCode();
										hashCode = hashCode + (Integer)result;
									}
									// A non-Integer result still skips the field, so it adds
									// nothing to the hash.
									continue;
								}
							}
						} catch (Exception e) {
						}
					}
					// Same fold as for comparator hashes: a null value adds 0, but the field name
					// still counts; int overflow simply wraps.
					hashCode = hashCode * 31 + name.hashCode();
					hashCode = hashCode + (null == value ? 0
						  : ((valueClass.isPrimitive()) || valueClass.getName().startsWith("java.")) ? value.hashCode()
							  : hashCodeByFields(value));
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return hashCode;
	}
	
	/**封装为set/get方法方式的bean的字段转Map
	 * @param bean 标准Bean
	 * @return Map<String, Object> 
	 * 1、键为bean的非静态字段名，优先通过对应的get方法取值，没有可用的get方法时直接读取字段
	 * 2、如果bean中的某字段是以包装类型定义的，则其value也是该包装类型而不是基本类型
	 */
	public static Map<String, Object> convertFieldsToMap(Object bean) {
		// A null bean gives null rather than an empty map.
		if (null == bean) {
			return null;
		}
		final Map<String, Object> map;
		try  {
			map = new HashMap<String, Object>();
			final Class<?> theClass = bean.getClass();
			Method getterMethod;
			String name;
			Object value;
			boolean bGetGetterMethod;
			// Only fields declared on the runtime class become keys; inherited fields are left
			// out.
			final Field[] thefields = theClass.getDeclaredFields();
			for (Field curfield : thefields) {
				if (curfield.isAnnotationPresent(Ignore.class)) {
					continue;
				}
				if (Modifier.isStatic(curfield.getModifiers())) {
				  continue;
				}
				name = curfield.getName();
				bGetGetterMethod = true;
			  try {
			  	getterMethod = theClass.getMethod("get" + curfield.getName().substring(0, 1).toUpperCase() + curfield.getName().substring(1));
			  	if (null != getterMethod) {
			  		if (!getterMethod.isAnnotationPresent(Ignore.class)) {
			  			if (!Modifier.isStatic(getterMethod.getModifiers())) {
				    		// The getter's result is stored as is, including null; a HashMap keeps
				    		// no field order.
				    		map.put(name, getterMethod.invoke(bean));
			  			} else {
			  				bGetGetterMethod = false;
			  			}
			  		}
			  	} else {
				  	bGetGetterMethod = false;
				  }
			  } catch (Exception e) {
			  	bGetGetterMethod = false;
			  }
			  if(!bGetGetterMethod) {
			  	if (!curfield.isAccessible()) {
			  		curfield.setAccessible(true);
			  	}
			  	// If this direct read throws, the outer catch makes the whole method return null.
			  	value = curfield.get(bean);
					map.put(name, value);
			  }
			}
		} catch (Exception e) {
			return null;
		}
		return map;
	}
	
}
