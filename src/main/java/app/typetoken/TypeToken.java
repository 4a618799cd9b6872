package app.typetoken;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Represents a generic type {@code T}. Java doesn't yet provide a way to represent generic types, so
 * this class does. Forces clients to create a subclass of this class which enables retrieval the
 * type information even at runtime.
 *
 * @param <T> The type that is wrapped.
 */
public class TypeToken<T> {
  private final Type type;
  private final Class<? super T> rawType;
  private final int hash;

  /** Constructs a new type literal. Derives represented class from type parameter. */
  protected TypeToken() {
    this.type = resolveGenericSuperclass();
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
    this.hash = type.hashCode();
  }

  /**
   * Reads the type argument of the anonymous subclass, e.g. new TypeToken<List<String>>() {}
   * yields List<String>.
   */
  private Type resolveGenericSuperclass() {
    Type superclass = getClass().getGenericSuperclass();
    if (superclass instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) superclass;
      // Only a direct subclass carries the argument; a subclass of a subclass falls through to the
      // exception below.
      if (parameterized.getRawType() == TypeToken.class) {
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
      }
    } else if (superclass == TypeToken.class) {
      throw new IllegalStateException(
          "TypeToken must be created with a type argument: new TypeToken<...>() {}; When using code"
              + " shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved.");
    }
    throw new IllegalStateException("Must only create direct subclasses of TypeToken");
  }

  // Used by fromClass() and fromType().
  private TypeToken(Type type) {
    // Canonicalized so that equals and the cached hash agree with tokens built by the protected
    // constructor.
    this.type = $Gson$Types.canonicalize(Objects.requireNonNull(type));
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    this.hash = this.type.hashCode();
  }

  public static <T> TypeToken<T> fromClass(Class<T> clazz) {
    return new TypeToken<>(clazz);
  }

  public static TypeToken<?> fromType(Type type) {
    return new TypeToken<>(type);
  }

  /**
   * Returns the raw (non-generic) type for this type.
   */
  public final Class<? super T> getRawType() {
    return rawType;
  }

  /** Gets underlying {@code Type} instance. */
  public final Type getType() {
    return type;
  }

  @Override
  public final boolean equals(Object o) {
    // Compares through typesEqual rather than Type.equals, since different Type implementations of
    // the same type must match.
    return o instanceof TypeToken && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
  }

  @Override
  public final int hashCode() {
    return this.hash;
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
