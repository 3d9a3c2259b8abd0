/*
 * Groups the integer codes sent as the type parameter, one enum per operation. Steps pass
 * getValue() and not the constant name, so ErrorDataConditionType.isnull sends 2.
 */
package com.quaralia.bigdata.ktronspark.util;

/**
 * 传给 Spark 算子的 type 参数取值
 */
public class ConversionType {

	/**
	 * caseConversion 的转换方式
	 */
	public enum CaseConversionType {
		/**
		 * Codes here start at 4; NumberToChineseStep sends number2chinese.
		 */
		number2chinese(4), chinese2number(5);

		private final int value;

		CaseConversionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * dateConversion 的转换方式
	 */
	public enum DateConversionType {
		string2date(1);

		private final int value;

		DateConversionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * errorDataSort 的条件方式
	 */
	public enum ErrorDataConditionType {
		/**
		 * IsNullStep sends isnull and RegularExpressionStep sends regular, both to errorDataSort.
		 */
		constraintfunction(1), isnull(2), regular(3);

		private final int value;

		ErrorDataConditionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * errorDataRepair 的修复方式
	 */
	public enum ErrorDataRepairType {
		/**
		 * RelevanceRepairStep sends relevance.
		 */
		fixedvalue(1), relevance(2);

		private final int value;

		ErrorDataRepairType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * removeSpaces 的删除方式
	 */
	public enum RemoveSpaces {
		all(1);

		private final int value;

		RemoveSpaces(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
