package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base of the block infos whose embedded data is of type D: the embedded data is read from
 * "data", and lazily loaded data (from the block's "ds") is read as D with the content type the
 * concrete block info binds.
 */
public abstract class TypedBlockInfo<C extends BlockContent, A, D extends BlockData<C, A>> extends BlockInfo<C, A> {

	private static final long serialVersionUID = -2957719963592003390L;

	@com.fasterxml.jackson.annotation.JsonProperty("data")
	private D embeddedBlockData;

	@Override
	public D getEmbeddedBlockData() {
		return embeddedBlockData;
	}

	/**
	 * The type D as bound by the concrete class (for example MultipleActionBlockData&lt;ToggleContent&gt;).
	 */
	@Override
	public TypeReference<? extends BlockData<C, A>> getLazyDataType() {
		final Type dataType = resolveDataType();
		return new TypeReference<BlockData<C, A>>() {
			@Override
			public Type getType() {
				return dataType;
			}
		};
	}

	private Type resolveDataType() {
		Class<?> klass = getClass();
		while (klass != null && klass.getSuperclass() != null) {
			Type superType = klass.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				ParameterizedType parameterized = (ParameterizedType) superType;
				if (parameterized.getRawType() == TypedBlockInfo.class) {
					return parameterized.getActualTypeArguments()[2];
				}
				if (parameterized.getRawType() == AdjustableSizeBlockInfo.class) {
					final Type content = parameterized.getActualTypeArguments()[0];
					return new ParameterizedType() {
						@Override
						public Type[] getActualTypeArguments() {
							return new Type[]{content};
						}

						@Override
						public Type getRawType() {
							return MultipleActionBlockData.class;
						}

						@Override
						public Type getOwnerType() {
							return null;
						}
					};
				}
			}
			klass = klass.getSuperclass();
		}
		return MultipleActionBlockData.class;
	}
}
