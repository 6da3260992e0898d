/*
 * Maps SystemUserId attributes to an integer column and back through unsafeToInt and
 * unsafeFromInt. Null passes through unchanged in both directions, so nullable columns stay
 * nullable.
 */
package com.elverel.core.entity;

import com.elverel.domain.user.SystemUserId;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class SystemUserIdConverter implements AttributeConverter<SystemUserId, Integer>{
	@Override
	public Integer convertToDatabaseColumn(SystemUserId systemUserId) {
		if (systemUserId == null) {
			return null;
		}
		return systemUserId.unsafeToInt();
	}

	@Override
	public SystemUserId convertToEntityAttribute(Integer id) {
		if (id == null) {
			return null;
		}
		return SystemUserId.unsafeFromInt(id);
	}
}
